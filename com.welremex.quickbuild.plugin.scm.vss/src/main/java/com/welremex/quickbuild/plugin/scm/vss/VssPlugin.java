/*
 * Makes QuickBuild aware of the VSS repository type through one anonymous RepositoryProvider, and
 * files the plugin among SCM plugins. The VssSetting class returned here is where the ss
 * executable path is configured.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

/**
 * Registers VssRepository as a repository type, with VssSetting as plugin setting.
 */
public class VssPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[]{new RepositoryProvider() {

			@Override
			public Class<? extends Repository<?>> getRepositoryClass() {
				return VssRepository.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return VssSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
