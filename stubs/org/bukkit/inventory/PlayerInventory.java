// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: a count of items by type.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class PlayerInventory {
	private final Map<Material, Integer> counts = new EnumMap<Material, Integer>(Material.class);

	public void addItem(ItemStack items) {
		counts.merge(Material.getMaterial(items.typeId), items.amount, Integer::sum);
	}

	public void removeItem(ItemStack items) {
		counts.computeIfPresent(Material.getMaterial(items.typeId), (m, n) -> n > items.amount ? n - items.amount : null);
	}

	public boolean contains(ItemStack items) {
		return counts.getOrDefault(Material.getMaterial(items.typeId), 0) >= items.amount;
	}

	public String toString() {
		return counts.toString();
	}
}
