/*
 * Registers Mercurial support with the plugin system. It supplies one RepositoryProvider extension
 * that exposes HgRepository, names HgPluginSetting as its settings type and files the plugin under
 * the SCM category.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class HgPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[]{new RepositoryProvider() {

			@Override
			public Class<? extends Repository<?>> getRepositoryClass() {
				return HgRepository.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return HgPluginSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}
	
}
