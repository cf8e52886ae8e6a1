// Stand-in for Bukkit's org.bukkit.Material: a few blocks and items with Minecraft's numeric ids.
package org.bukkit;

public enum Material {
	STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAND(12), GRAVEL(13), LOG(17), GLASS(20),
	TORCH(50), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266), BREAD(297);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Material getMaterial(int id) {
		for (Material m : values()) {
			if (m.id == id)
				return m;
		}
		return null;
	}

	/**
	 * Numeric names give null here; Bukkit's matchMaterial looks them up as ids.
	 */
	public static Material matchMaterial(String name) {
		for (Material m : values()) {
			if (m.name().equalsIgnoreCase(name.replace(' ', '_')))
				return m;
		}
		return null;
	}
}
