package com.welremex.quickbuild.pluginsupport;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.welremex.quickbuild.util.Dependency;

import java.util.HashSet;
import java.util.Set;

/**
 * Guice module of a plugin. It binds the plugin class as a singleton, registers it to 
 * the plugin set read by {@link PluginManager}, and fills the plugin with the id, name, 
 * vendor, version and dependencies read from the plugin manifest. Plugin modules can 
 * override {@link #configure()} to bind more, but should call super.configure().
 */
public abstract class AbstractPluginModule extends AbstractModule implements Dependency {

	private String pluginId;
	
	private String pluginName;
	
	private String pluginVendor;
	
	private String pluginVersion;
	
	private Set<String> pluginDependencies = new HashSet<String>();
	
	@Override
	protected void configure() {
		final Class<? extends AbstractPlugin> pluginClass = getPluginClass();
		
		bind(pluginClass).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Plugin.class).addBinding().to(pluginClass);
		
		bindListener(new AbstractMatcher<TypeLiteral<?>>() {

			@Override
			public boolean matches(TypeLiteral<?> type) {
				return type.getRawType() == pluginClass;
			}
			
		}, new TypeListener() {

			@Override
			public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
				encounter.register(new InjectionListener<I>() {

					@Override
					public void afterInjection(I injectee) {
						AbstractPlugin plugin = (AbstractPlugin) injectee;
						plugin.setId(pluginId);
						plugin.setName(pluginName);
						plugin.setVendor(pluginVendor);
						plugin.setVersion(pluginVersion);
						plugin.setDependencyIds(pluginDependencies);
					}
					
				});
			}
			
		});
	}
	
	/**
	 * Get class of the plugin contributed by this module.
	 */
	protected abstract Class<? extends AbstractPlugin> getPluginClass();
	
	@Override
	public String getId() {
		return pluginId;
	}

	@Override
	public Set<String> getDependencyIds() {
		return pluginDependencies;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public void setPluginVendor(String pluginVendor) {
		this.pluginVendor = pluginVendor;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public void setPluginDependencies(Set<String> pluginDependencies) {
		this.pluginDependencies = pluginDependencies;
	}
	
}
