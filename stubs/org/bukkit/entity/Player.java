// Stand-in for Bukkit's org.bukkit.entity.Player: a named sender with an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
	public boolean online;
	private final String name;
	private final PlayerInventory inventory = new PlayerInventory();

	public Player(String name) {
		super("[" + name + "] ");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public void updateInventory() {
		System.out.println("[" + name + "] inventory: " + inventory);
	}
}
