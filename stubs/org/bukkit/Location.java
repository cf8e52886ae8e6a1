// Stand-in for Bukkit's org.bukkit.Location: the place of a player, known by the player's name.
package org.bukkit;

public class Location {
	private final String name;

	public Location(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
