// Stand-in for Bukkit's org.bukkit.World: keeps the items dropped on the ground.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
	public final List<ItemStack> dropped = new ArrayList<ItemStack>();

	public void dropItem(Location location, ItemStack items) {
		dropped.add(items);
		System.out.println("[world] dropped at " + location + ": " + items);
	}
}
