/*
 * Registers repo support as an SCM plugin. getExtensions returns a single repository provider
 * whose repository class is RepoRepository, and getSettingClass names RepoPluginSetting as the
 * class for the plugin's settings.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class RepoPlugin extends AbstractPlugin {

    public Object[] getExtensions() {
        // A new array and a new anonymous provider are created on each call.
        return new Object[] {
                new RepositoryProvider() {

                    public Class<? extends Repository<?>> getRepositoryClass() {
                        return RepoRepository.class;
                    }
                    
                }
        };
    }

    public Class<?> getSettingClass() {
        return RepoPluginSetting.class;
    }

	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
