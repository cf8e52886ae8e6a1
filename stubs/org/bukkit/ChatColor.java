// Stand-in for Bukkit's org.bukkit.ChatColor: the two colours the plugin uses.
package org.bukkit;

public enum ChatColor {
	RED('c'), GREEN('a');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00A7" + code;
	}
}
