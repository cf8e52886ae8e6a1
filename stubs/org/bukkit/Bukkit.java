// Stand-in for Bukkit's org.bukkit.Bukkit: the stand-in server keeps its players in memory.
package org.bukkit;

public final class Bukkit {
	public static void savePlayers() {
	}
}
