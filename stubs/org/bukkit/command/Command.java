// Stand-in for Bukkit's org.bukkit.command.Command: handed to onCommand, which reads nothing of it.
package org.bukkit.command;

public class Command {
}
