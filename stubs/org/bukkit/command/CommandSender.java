// Stand-in for Bukkit's org.bukkit.command.CommandSender: prints what it is sent and keeps it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {
	public final List<String> messages = new ArrayList<String>();
	private final String prefix;

	public CommandSender(String prefix) {
		this.prefix = prefix;
	}

	public void sendMessage(String text) {
		messages.add(text);
		System.out.println(prefix + text);
	}
}
