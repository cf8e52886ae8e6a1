// Stand-in for Bukkit's org.bukkit.entity.Player: a named sender with an inventory, in the server's world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
	public boolean online;
	private final String name;
	private final World world;
	private final PlayerInventory inventory = new PlayerInventory();

	public Player(String name, World world) {
		super("[" + name + "] ");
		this.name = name;
		this.world = world;
	}

	public String getName() {
		return name;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public World getWorld() {
		return world;
	}

	/**
	 * The location holds only the name, not the player's coordinates as Bukkit gives.
	 */
	public Location getLocation() {
		return new Location(name);
	}

	public void updateInventory() {
		System.out.println("[" + name + "] inventory: " + inventory);
	}
}
