// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	/**
	 * No checks here; Bukkit rejects a plugin.yml that lacks name, version or main.
	 */
	public PluginDescriptionFile(InputStream in) {
		yaml = new Yaml().load(in);
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) yaml.get("commands");
	}
}
