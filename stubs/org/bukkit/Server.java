// Stand-in for a Minecraft server (Bukkit's org.bukkit.Server): loads the plugin named in plugin.yml
// with its folder under plugins/, and plays the host's part for the lines typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.earth2me.essentials.api.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	public final CommandSender console = new CommandSender("");
	public final JavaPlugin plugin;
	public final World world = new World();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final PluginManager pluginManager = new PluginManager();
	private final PluginLoader loader = new PluginLoader();
	private final PluginDescriptionFile description;

	public Server(File folder) throws Exception {
		File items = new File(folder, "plugins/Essentials/items.csv");
		if (!items.exists()) {
			items.getParentFile().mkdirs();
			Files.copy(Paths.get("stubs", "items.csv"), items.toPath());
		}
		description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, loader, description, new File(folder, "plugins/" + description.getName()));
		loader.enablePlugin(plugin);
	}

	/**
	 * Only an exact, case-sensitive name matches, and the result is null once the player has quit;
	 * Bukkit's getPlayer also matches a name prefix.
	 */
	public Player getPlayer(String name) {
		Player player = players.get(name);
		return player != null && player.online ? player : null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void line(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("join")) {
			Player player = players.computeIfAbsent(words[1], name -> new Player(name, world));
			player.online = true;
			Economy.createAccount(words[1]);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit")) {
			getPlayer(words[1]).online = false;
		} else if (words[0].equals("give")) {
			give(players.get(words[1]), words[2], Integer.parseInt(words[3]));
		} else if (words[0].equals("eco") && words[1].equals("give")) {
			Economy.add(words[2], Double.parseDouble(words[3]));
		} else if (words[0].equals("balance")) {
			console.sendMessage(words[1] + " has $" + Economy.getMoney(words[1]));
		} else if (words[0].startsWith("@")) {
			command(getPlayer(words[0].substring(1)), Arrays.copyOfRange(words, 1, words.length));
		} else {
			command(console, words);
		}
	}

	private void give(Player player, String item, int amount) {
		Material type = item.matches("\\d+") ? Material.getMaterial(Integer.parseInt(item)) : Material.matchMaterial(item);
		player.getInventory().addItem(new ItemStack(type.getId(), amount));
		player.updateInventory();
	}

	private void command(CommandSender sender, String[] words) {
		// Only the command names under commands in plugin.yml are looked up; Bukkit also accepts
		// the aliases listed there.
		Map<String, Object> command = description.getCommands().get(words[0].toLowerCase());
		if (command == null || !plugin.isEnabled()) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// The usage is sent as written; Bukkit first replaces <command> in it with the label
			// used.
			sender.sendMessage(String.valueOf(command.get("usage")));
		}
	}

	public void stop() {
		loader.disablePlugin(plugin);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				server.line(line);
			} catch (Exception e) {
				System.out.println("Error: " + e);
			}
		}
		server.stop();
	}
}
