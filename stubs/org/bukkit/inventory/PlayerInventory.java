// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 36 slots, each a stack of up to 64 items of one type.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public class PlayerInventory {
	private static final int SLOTS = 36;
	private static final int STACK = 64;
	private final Map<Material, Integer> counts = new EnumMap<Material, Integer>(Material.class);

	public HashMap<Integer, ItemStack> addItem(ItemStack items) {
		Material type = Material.getMaterial(items.typeId);
		int count = counts.getOrDefault(type, 0);
		int added = Math.min(items.amount, (SLOTS - usedSlots()) * STACK + (STACK - count % STACK) % STACK);
		if (added > 0)
			counts.put(type, count + added);
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		if (added < items.amount)
			left.put(0, new ItemStack(items.typeId, items.amount - added));
		return left;
	}

	private int usedSlots() {
		int slots = 0;
		for (int count : counts.values())
			slots += (count + STACK - 1) / STACK;
		return slots;
	}

	/**
	 * Returns nothing here; Bukkit's removeItem returns the items it could not remove.
	 */
	public void removeItem(ItemStack items) {
		counts.computeIfPresent(Material.getMaterial(items.typeId), (m, n) -> n > items.amount ? n - items.amount : null);
	}

	public boolean contains(int typeId, int amount) {
		return counts.getOrDefault(Material.getMaterial(typeId), 0) >= amount;
	}

	public String toString() {
		return counts.toString();
	}
}
