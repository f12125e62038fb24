/*
 * Collects the plugins from the injector's Set<Plugin> binding, orders them with
 * DependencyHelper.sortDependencies, and caches them on first use as an unmodifiable list. Every
 * other method goes through getPlugins. start runs the plugins in that order and stops at the
 * first failure, while stop runs them in reverse and only logs failures. The lookup and extension
 * methods scan the same list.
 */
package com.welremex.quickbuild.pluginsupport;

import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.DependencyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@Singleton
public class DefaultPluginManager implements PluginManager {

	private static final Logger logger = Logger.getLogger(DefaultPluginManager.class);
	
	private final Injector injector;
	
	/**
	 * Volatile, so a list assigned inside the synchronized block is seen fully built by threads
	 * that read it without taking the lock.
	 */
	private volatile List<Plugin> plugins;
	
	@Inject
	public DefaultPluginManager(Injector injector) {
		this.injector = injector;
	}
	
	/*
	 * Plugins are registered by AbstractPluginModule into a set binding. The binding does not 
	 * exist if no plugin module is installed.
	 */
	@Override
	public List<Plugin> getPlugins() {
		// The second null test inside the lock stops two first callers from both building the
		// list.
		if (plugins == null) {
			synchronized (this) {
				if (plugins == null) {
					// Keyed by plugin id in insertion order; a later plugin with the same id
					// replaces the earlier value but keeps its position.
					Map<String, Plugin> pluginMap = new LinkedHashMap<String, Plugin>();
					Binding<Set<Plugin>> binding = injector.getExistingBinding(Key.get(new TypeLiteral<Set<Plugin>>() {}));
					if (binding != null) {
						for (Plugin plugin: binding.getProvider().get())
							pluginMap.put(plugin.getId(), plugin);
					}
					List<Plugin> sorted = new ArrayList<Plugin>();
					for (Plugin plugin: DependencyHelper.sortDependencies(pluginMap))
						sorted.add(plugin);
					plugins = Collections.unmodifiableList(sorted);
				}
			}
		}
		return plugins;
	}

	@Override
	public void start() {
		for (Plugin plugin: getPlugins()) {
			logger.info("Starting plugin '" + plugin.getId() + "'...");
			try {
				// The first plugin that throws ends start, so plugins later in the list are not
				// started.
				plugin.start(null);
			} catch (Exception e) {
				throw new QuickbuildException("Error starting plugin '" + plugin.getId() + "'.", e);
			}
		}
	}

	@Override
	public void stop() {
		List<Plugin> reversed = new ArrayList<Plugin>(getPlugins());
		Collections.reverse(reversed);
		for (Plugin plugin: reversed) {
			logger.debug("Stopping plugin '" + plugin.getId() + "'...");
			try {
				plugin.stop(null);
			} catch (Exception e) {
				// Failures are only logged, so the remaining plugins still get stopped.
				logger.error("Error stopping plugin '" + plugin.getId() + "'.", e);
			}
		}
	}

	@Override
	public Plugin getPlugin(String pluginId) {
		for (Plugin plugin: getPlugins()) {
			if (plugin.getId().equals(pluginId))
				return plugin;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Plugin> T getPlugin(Class<T> pluginClass) {
		Class<?> unproxied = ClassUtils.unproxy(pluginClass);
		for (Plugin plugin: getPlugins()) {
			// Both the requested class and each plugin's class go through ClassUtils.unproxy
			// before the identity test; the first match in plugin order is returned, or null if
			// none matches.
			if (ClassUtils.unproxy(plugin.getClass()) == unproxied)
				return (T) plugin;
		}
		return null;
	}

	@Override
	public Plugin getDeclaringPlugin(Class<?> clazz) {
		String classpath = ClassUtils.getClassFile(ClassUtils.unproxy(clazz)).getAbsolutePath();
		for (Plugin plugin: getPlugins()) {
			// Matches when the absolute path from ClassUtils.getClassFile equals the absolute form
			// of a plugin's classpath.
			if (new File(plugin.getClasspath()).getAbsolutePath().equals(classpath))
				return plugin;
		}
		return null;
	}

	@Override
	public <T> List<T> getExtensions(Class<T> extensionClass) {
		return getExtensions(extensionClass, true);
	}

	@Override
	public <T> List<T> getExtensions(Class<T> extensionClass, boolean enabledOnly) {
		List<T> extensions = new ArrayList<T>();
		for (Plugin plugin: getPlugins()) {
			// With enabledOnly false, disabled plugins contribute too; within plugin order, each
			// plugin adds its regular extensions before its setting-independent ones.
			if (!enabledOnly || plugin.isEnabled()) {
				addExtensions(extensions, extensionClass, plugin.getExtensions());
				addExtensions(extensions, extensionClass, plugin.getSettingIndependentExtensions());
			}
		}
		return extensions;
	}

	@Override
	public <T> List<T> getSettingIndependentExtensions(Class<T> extensionClass) {
		List<T> extensions = new ArrayList<T>();
		for (Plugin plugin: getPlugins()) 
			addExtensions(extensions, extensionClass, plugin.getSettingIndependentExtensions());
		return extensions;
	}
	
	private <T> void addExtensions(List<T> extensions, Class<T> extensionClass, Object[] candidates) {
		// A null array is skipped, and candidates that are not instances of extensionClass are
		// left out.
		if (candidates != null) {
			for (Object candidate: candidates) {
				if (extensionClass.isInstance(candidate))
					extensions.add(extensionClass.cast(candidate));
			}
		}
	}
	
}
