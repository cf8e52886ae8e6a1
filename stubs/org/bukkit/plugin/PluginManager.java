// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: hands events to the @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<Listener> listeners = new ArrayList<Listener>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/**
	 * A handler's exception propagates here; Bukkit logs it and goes on.
	 */
	public void callEvent(Object event) throws Exception {
		for (Listener listener : listeners) {
			for (Method m : listener.getClass().getMethods()) {
				if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event))
					m.invoke(listener, event);
			}
		}
	}
}
