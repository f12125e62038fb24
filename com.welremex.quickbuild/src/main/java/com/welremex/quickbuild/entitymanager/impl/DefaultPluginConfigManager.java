package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.PluginConfigManager;
import com.welremex.quickbuild.model.PluginConfig;

import org.hibernate.Query;

@Singleton
public class DefaultPluginConfigManager extends AbstractEntityManager<PluginConfig> implements PluginConfigManager {

	/**
	 * Looks up the config row of a plugin by its plugin id; null if the plugin has none yet.
	 */
	@Override
	@SessionAware
	public PluginConfig get(String pluginName) {
		Query query = getSession().createQuery("from PluginConfig where pluginId=:pluginId");
		query.setParameter("pluginId", pluginName);
		return (PluginConfig) query.uniqueResult();
	}

}
