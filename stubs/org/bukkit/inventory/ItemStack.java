// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: an amount of one item type.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
	final int typeId;
	final int amount;

	public ItemStack(int typeId, int amount) {
		this.typeId = typeId;
		this.amount = amount;
	}

	public String toString() {
		return amount + " " + Material.getMaterial(typeId);
	}
}
