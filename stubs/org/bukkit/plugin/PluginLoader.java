// Stand-in for Bukkit's org.bukkit.plugin.PluginLoader: enables and disables a plugin.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginLoader {
	public void enablePlugin(JavaPlugin plugin) {
		plugin.setEnabled(true);
		plugin.onEnable();
	}

	public void disablePlugin(JavaPlugin plugin) {
		if (plugin.isEnabled()) {
			plugin.setEnabled(false);
			plugin.onDisable();
		}
	}
}
