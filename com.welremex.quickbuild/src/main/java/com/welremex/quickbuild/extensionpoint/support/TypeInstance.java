/*
 * Base for pluggable types; it finds the plugin supplying it by scanning every plugin's extensions
 * for a TypeProvider whose type class equals its own unproxied class. The match is cached in a
 * transient field, so the search runs again after deserialization. When no plugin matches,
 * getPlugin throws QuickbuildException rather than returning null.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ClassUtils;

import java.io.Serializable;

@ScriptApi
public abstract class TypeInstance implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private transient Plugin plugin;
	
	@ScriptApi("Get plugin instance providing this type instance. Null will be returned if associated plugin can not be found.")
	public Plugin getPlugin() {
		if (plugin == null) {
			for (Plugin element: Quickbuild.getInstance(PluginManager.class).getPlugins()) {
				Object[] extensions = element.getExtensions();
				if (extensions != null) {
					for (Object extension: extensions) {
						if (extension instanceof TypeProvider) {
							Class<? extends TypeInstance> typeClass = ((TypeProvider)extension).getTypeClass();
							if (typeClass == ClassUtils.unproxy(getClass())) {
								plugin = element;
								return plugin;
							}
						}
					}
				}
			}
			throw new QuickbuildException("Can not find plugin providing type '" + getClass().getName() + "'.");
		} else {
			return plugin;
		}
	}

}
