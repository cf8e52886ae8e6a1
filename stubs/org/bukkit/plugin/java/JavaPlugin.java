// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: what the server hands a plugin.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
	private Server server;
	private PluginLoader loader;
	private PluginDescriptionFile description;
	private File dataFolder;
	private boolean enabled;

	public void init(Server server, PluginLoader loader, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.loader = loader;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public Server getServer() {
		return server;
	}

	public PluginLoader getPluginLoader() {
		return loader;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only sets the flag; Bukkit's setEnabled also calls onEnable or onDisable when the state
	 * changes.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
