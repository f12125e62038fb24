package com.welremex.quickbuild.pluginsupport;

import com.google.inject.Inject;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.PluginConfigManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.PluginConfig;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;
import com.welremex.quickbuild.web.page.administration.plugin.DefaultPluginSettingEditPage;
import com.welremex.quickbuild.web.page.setting.DefaultConfigurationPluginSettingPanel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.panel.Panel;
import org.osgi.framework.BundleContext;

/**
 * Implements common plugin functionalities including:
 * <li>Provides basic getters/setters for private properties declared in this class.
 * <li>Implements Serializable by returning an indirect serialized form to avoid 
 * plugin instances to be duplicated
 * <li>Implements equals and hashCode based on plugin id
 * <li>Implements toString by returning the name and version of the plugin
 * <li>Provides a default implementation of setting persistence
 * 
 */
public abstract class AbstractPlugin implements Plugin, Serializable {

	private static final Logger logger = Logger.getLogger(AbstractPlugin.class);
	
	private String id;
	
	private String name;
	
	private String vendor;
	
	private String version;
	
	private Set<String> dependencyIds = new HashSet<String>();
	
	@Inject
	private PluginConfigManager pluginConfigManager;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Inject
	private UserManager userManager;
	
	@Inject
	private GroupManager groupManager;
	
	@Inject
	private ScriptEngine scriptEngine;
	
	// cached plugin config, reset on status or setting change
	private PluginConfig config;
	
	private Object configLock = new Object();
	
	/**
	 * Do not change this method unless you really know what you are doing. For implementation
	 * details please check {@link Plugin#start(BundleContext)} and {@link Plugin#stop(BundleContext)}. 
	 */
	public void start(BundleContext context) throws Exception {
		if (Bootstrap.isServer()) {
			boolean needExplicitConfig = needExplicitConfig();
			
			Class<?> settingClass = getSettingClass();
			
			config = pluginConfigManager.get(getId());
			if (config == null) {
				config = new PluginConfig();
				config.setPluginId(getId());
				// Nothing to configure, so the plugin starts enabled.
				if (settingClass == null) {
					config.setSettingDOM(null);
					config.setEnabled(true);
				} else if (!needExplicitConfig) {
					config.setSettingDOM(VersionedDocument.fromBean(settingClass.newInstance()));
					config.setEnabled(true);
				} else {
					config.setSettingDOM(null);
					config.setEnabled(false);
					logger.warn("Plugin '" + getId() + "' is not enabled as it needs to be configured.");
				}
			} else {
				if (settingClass == null) {
					// Clears a setting stored when this plugin still had a setting class.
					if (config.getSettingDOM() != null)
						config.setSettingDOM(null);
				} else if (!needExplicitConfig) {
					if (config.getSettingDOM() == null) {
						try {
							config.setSettingDOM(VersionedDocument.fromBean(settingClass.newInstance()));
						} catch (Exception e) {
							throw BootstrapUtils.wrapAsUnchecked(e);
						}
					} else {
						/*
						 * This statement tries to migrate setting to new version, and will throw
						 * exception if migration is not possible.
						 */
						config.getSettingDOM().toBean(null, settingClass);
					}
				} else if (config.getSettingDOM() == null) {
					// Forced off even if the row was enabled, because enabling requires a stored
					// setting.
					config.setEnabled(false);
					logger.warn("Plugin '" + getId() + "' is not enabled as it needs to be configured.");
				} else {
					/*
					 * This statement tries to migrate setting to new version, and will throw
					 * exception if migration is not possible.
					 */
					config.getSettingDOM().toBean(null, settingClass);
				}
			}
			pluginConfigManager.save(config);
		} else {
			loadConfig();
		}
	}
	
	/**
	 * Do not change this method unless you really know what you are doing. For implementation
	 * details please check {@link Plugin#start(BundleContext)} and {@link Plugin#stop(BundleContext)}. 
	 */
	public void stop(BundleContext context) throws Exception {
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getVendor() {
		return vendor;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	@Override
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	final public Set<String> getDependencyIds() {
		// Read-only view. setDependencyIds copies its argument, so later changes to the caller's
		// set do not reach here.
		return Collections.unmodifiableSet(dependencyIds);
	}
	
	final public void setDependencyIds(Set<String> dependencyIds) {
		this.dependencyIds = new HashSet<>(dependencyIds);
	}
	
	/**
	 * Requires a setting class. Returns null while no setting is stored. With interpolate, the raw
	 * setting is validated before the interpolator wraps it.
	 */
	final public Object getSetting(boolean interpolate) {
		Validate.notNull(getSettingClass());
		PluginConfig config = loadConfig();
		if (config.getSettingDOM() != null) {
			Object setting = config.getSettingDOM().toBean();
			if (interpolate) {
				BeanUtils.validate(setting);
				setting = scriptEngine.installInterpolator(setting);
			}
			return setting;
		} else {
			return null;
		}
		
	}
	
	final public boolean isEnabled() {
		return loadConfig().isEnabled();
	}
	
	/**
	 * Lazily caches the row under configLock. statusChanged and settingChanged clear the cache, so
	 * the next call re-reads it. Throws when no row exists for this id.
	 */
	private PluginConfig loadConfig() {
		PluginConfig loaded;
		synchronized (configLock) {
			if (config == null)
				config = pluginConfigManager.get(getId());
			if (config == null)
				throw new QuickbuildException("Config entry not found for plugin '" + getId() + "'.");
			loaded = config;
		}
		return loaded;
	}
	
	final public void setEnabled(boolean enabled) {
		// A plugin with a setting class can only be enabled once a setting is stored.
		if (enabled && getSettingClass() != null && getSetting(false) == null) 
			throw new QuickbuildException("Can not enable plugin as it needs to be configured.");
		
		PluginConfig config = loadConfig();
		config.setEnabled(enabled);
		pluginConfigManager.save(config);
		
		if (enabled)
			AuditManager.instance.audit("Administration::Plugin", "Plugin '" + getName() + "' was enabled.");
		else
			AuditManager.instance.audit("Administration::Plugin", "Plugin '" + getName() + "' was disabled.");

		// Notifies agents and drops the cached config so isEnabled re-reads the saved row.
		statusChanged();
	}
	
	final public void saveSetting(Object setting) {
		if (getSettingClass() == null)
			throw new QuickbuildException("This plugin can not be configured.");
		// Requires an exact class match, so an instance of a subclass is rejected.
		if (getSettingClass() != setting.getClass())
			throw new QuickbuildException("This plugin expects a setting of type: " + getSettingClass().getName());
		
		PluginConfig config = loadConfig();
		// Captured before the overwrite, so the first-time check below sees the previous state.
		boolean settingExistsPreviously = (config.getSettingDOM() != null);
		config.setSettingDOM(VersionedDocument.fromBean(setting));
		pluginConfigManager.save(config);
		
		settingChanged();
		
		/*
		 * Enable plugin automatically if its setting is saved for the first time so that the plugin
		 * does not need another operation to enable it.
		 */
		if (!config.isEnabled() && !settingExistsPreviously) {
			config.setEnabled(true);
			pluginConfigManager.save(config);
			
			statusChanged();
		}
	}
	
	/**
	 * A null setting removes the entry. The root configuration then falls back to the default
	 * setting; others defer to their parent in findConfigurationSetting.
	 */
	final public void saveConfigurationSetting(Configuration configuration, Object pluginSetting) {
		if (pluginSetting != null)
			configuration.getPluginSettingDOMs().put(getId(), VersionedDocument.fromBean(pluginSetting));
		else
			configuration.getPluginSettingDOMs().remove(getId());
		configurationManager.save(configuration);
	}
	
	final public void saveUserSetting(User user, Object pluginSetting) {
		if (pluginSetting != null)
			user.getPluginSettingDOMs().put(getId(), VersionedDocument.fromBean(pluginSetting));
		else
			user.getPluginSettingDOMs().remove(getId());
		userManager.save(user);
	}
	
	final public void saveGroupSetting(Group group, Object pluginSetting) {
		if (pluginSetting != null)
			group.getPluginSettingDOMs().put(getId(), VersionedDocument.fromBean(pluginSetting));
		else
			group.getPluginSettingDOMs().remove(getId());
		groupManager.save(group);
	}
	
	/**
	 * Gets called whenever it is detected that plugin status is changed. Typical usage 
	 * is to remove any cached data (for performancee reason) related with the plugin.
	 */
	public void statusChanged() {
		if (Bootstrap.isServer()) {
			for (GridNode agent: AgentManager.instance.getBuildAgents())
				agent.getNodeService().pluginStatusChanged(getId());
			for (GridNode agent: AgentManager.instance.getUserAgents())
				agent.getNodeService().pluginStatusChanged(getId());
		}
		// The cache is cleared after the agent notifications, on every node.
		synchronized (configLock) {
			config = null;
		}
	}
	
	/**
	 * Gets called whenever it is detected that plugin setting is changed. Typical usage 
	 * is to remove any cached data (for performancee reason) related with the plugin.
	 */
	public void settingChanged() {
		if (Bootstrap.isServer()) {
			for (GridNode agent: AgentManager.instance.getBuildAgents())
				agent.getNodeService().pluginSettingChanged(getId());
			for (GridNode agent: AgentManager.instance.getUserAgents())
				agent.getNodeService().pluginSettingChanged(getId());
		}
		synchronized (configLock) {
			config = null;
		}
	}
	
	public Class<?> getConfigurationSettingClass() {
		return null;
	}

	public Class<?> getGroupSettingClass() {
		return null;
	}
	
	public Class<?> getUserSettingClass() {
		return null;
	}
	
	/**
	 * Throws IllegalStateException when the plugin has no user setting class. Interpolation
	 * applies only if scripts are allowed for that user.
	 */
	final public Object getUserSetting(final User user, final boolean interpolate) {
		Class<?> pluginSettingClass = getUserSettingClass();
		if (pluginSettingClass == null) {
			throw new IllegalStateException();
		}
		
		VersionedDocument dom = user.getPluginSettingDOMs().get(getId());
		if (dom != null) {
			Object setting = dom.toBean(new MigrationListener() {
				
				@Override
				public void afterMigration(Object bean) {
					// Do nothing 
				}
				
			}, pluginSettingClass);
			if (interpolate && SecurityHelper.isScriptAllowed(user))
				setting = scriptEngine.installInterpolator(setting);
			return setting;
		} else {
			return null;
		}
	}
	
	/**
	 * With no stored entry, the root configuration gets the default setting. Any other
	 * configuration gets null, which findConfigurationSetting treats as "ask the parent".
	 */
	final public Object getConfigurationSetting(final Configuration configuration, boolean interpolate) {
		Class<?> pluginSettingClass = getConfigurationSettingClass();
		Validate.notNull(pluginSettingClass);
		
		Object setting;
		
		VersionedDocument dom = configuration.getPluginSettingDOMs().get(getId());
		if (dom != null) {
			setting = dom.toBean(new MigrationListener() {
				
				@Override
				public void afterMigration(Object bean) {
					// Do nothing 
				}
				
			}, pluginSettingClass);
		} else if (configuration.isRoot()) {
			// root configuration falls back to the default setting
			setting = PluginSettingHelper.getDefaultSetting(pluginSettingClass);
		} else {
			setting = null;
		}
		
		// A null result is returned without interpolation.
		if (setting != null && interpolate)
			setting = scriptEngine.installInterpolator(setting);
		return setting;
	}
	
	final public Object getGroupSetting(final Group group, boolean interpolate) {
		Class<?> pluginSettingClass = getGroupSettingClass();
		Validate.notNull(pluginSettingClass);
		
		VersionedDocument dom = group.getPluginSettingDOMs().get(getId());
		if (dom != null) {
			Object setting = dom.toBean(new MigrationListener() {
				
				@Override
				public void afterMigration(Object bean) {
					// Do nothing 
				}
				
			}, pluginSettingClass);
			
			if (interpolate)
				setting = scriptEngine.installInterpolator(setting);
			return setting;
		} else {
			return null;
		}
	}
	
	/**
	 * Walks from the configuration up through its parents; the first non-null setting wins.
	 * Example: the child has no entry and the parent has one, so the parent's is returned.
	 * ObjectUtils.NULL stops the search with null. Lookups use interpolate=false, so only the
	 * found setting is interpolated, once.
	 */
	final public Object findConfigurationSetting(Configuration configuration, boolean interpolate) {
		Configuration current = configuration;
		do {
			/*
			 * We use NULL object to indicate current configuration specifies to specify 
			 * no setting for current plugin so that we dot not perform further search.
			 */
			Object setting = getConfigurationSetting(current, false);
			if (setting == ObjectUtils.NULL) {
				return null;
			} else if (setting != null) {
				if (interpolate)
					setting = scriptEngine.installInterpolator(setting);
				return setting;
			}
			current = current.getParent();
		} while (current != null);
		
		return null;
	}
	
	/**
	 * This method gets called when it is required to back us by this plugin to edit its
	 * setting.
	 * <p>
	 * By default, raw plugin settings will be edited (i.e. no scripting is allowed when 
	 * editing plugin settings). This is required so that user can see all possible scripting 
	 * properties and the parsed result, so as to determine what to interpolate if necessary. 
	 * For instance, assume that a plugin setting has a property such as 
	 *  
	 * <pre>
	 * token: @token@
	 * </pre>
	 * 
	 * Here we can not tell whether we need to interpolate the whole value of token, or just interpolate 
	 * part of the value (say we want token to have value "email@token.example")
	 * 
	 * @return
	 * 			setting edit page
	 */
	public AbstractPluginSettingEditPage getSettingEditPage() {
		return new DefaultPluginSettingEditPage(this);
	}
	
	/**
	 * This method gets called when it is required to back us by this plugin to edit its
	 * setting for a configuration.
	 * <p>
	 * @return
	 * 			setting edit panel, or <tt>null</tt> if this plugin does not provide configuration
	 * 			level setting
	 */
	public Panel getConfigurationSettingPanel(String panelId) {
		return new DefaultConfigurationPluginSettingPanel(panelId, this);
	}
	
	/**
	 * Equality and hashCode depend only on the plugin id. Both are final, so subclasses cannot
	 * make them disagree.
	 */
	final public boolean equals(Object other) {
		if (!(other instanceof Plugin))
			return false;
		if (this == other)
			return true;
		Plugin otherPlugin = (Plugin) other;
		return new EqualsBuilder().
			append(getId(), otherPlugin.getId()).
			isEquals();
	}

	final public int hashCode() {
		return new HashCodeBuilder(17, 37).
			append(getId()).
			toHashCode();
	}

	/**
	 * Explicit configuration is needed only when a setting class exists but has no default
	 * setting.
	 */
	private boolean needExplicitConfig() {
		Class<?> settingClass = getSettingClass();
		if (settingClass == null)
			return false;
		
		return PluginSettingHelper.getDefaultSetting(settingClass) == null;
	}
	
	@Override
	abstract public Object[] getExtensions();

	public Object[] getSettingIndependentExtensions() {
		return new Object[] {};
	}
	
	@Override
	public Class<?> getSettingClass() {
		return null;
	}
	
	public String toString() {
		return getName() + " (" + getVersion() + ")";
	}
	
	@Override
	public String getClasspath() {
		return ClassUtils.getClassFile(getClass()).getAbsolutePath();
	}
	
	/**
	 * Only the plugin class is serialized. readResolve returns the instance registered in
	 * PluginManager, so deserializing yields that instance rather than a second copy.
	 */
	public Object writeReplace() throws ObjectStreamException {
		return new SerializedForm(getClass());
	}
	
	public static class SerializedForm implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private Class<? extends AbstractPlugin> pluginClass;
		
		public SerializedForm(Class<? extends AbstractPlugin> pluginClass) {
			this.pluginClass = pluginClass;
		}
		
		public Object readResolve() throws ObjectStreamException {
			return PluginManager.instance.getPlugin(pluginClass);
		}
		
	}
	
	static private Collection<Class<?>> getImplementations() {
		Collection<Class<?>> implementations = new HashSet<Class<?>>();
		for (Plugin plugin: PluginManager.instance.getPlugins())
			implementations.add(plugin.getClass());
		return implementations;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.MISC;
	}
	
}
