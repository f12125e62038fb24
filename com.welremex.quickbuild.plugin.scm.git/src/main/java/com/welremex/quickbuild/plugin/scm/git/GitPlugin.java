/*
 * Registers git as an SCM plugin. It supplies one repository provider that returns GitRepository
 * as the repository type, and it names GitPluginSetting as the class for its global settings.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class GitPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new RepositoryProvider() {

					@Override
					public Class<? extends Repository<?>> getRepositoryClass() {
						return GitRepository.class;
					}
					
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		return GitPluginSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
