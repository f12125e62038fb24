/*
 * Registers the Perforce plugin. Its extensions are a repository provider for PerforceRepository
 * and a shelved-changes build tab, its global settings class is PerforceSetting, and it belongs to
 * the SCM category.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class PerforcePlugin extends AbstractPlugin {

	public Object[] getExtensions() {
		return new Object[]{
			new RepositoryProvider() {
				
				@Override
				public Class<? extends Repository<?>> getRepositoryClass() {
					return PerforceRepository.class;
				}
			},
			new ShelvedChangesBuildTabContribution()
		};
	}

	public Class<?> getSettingClass() {
		return PerforceSetting.class;
	}

	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
