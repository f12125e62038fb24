/*
 * Registers CVS as a source-control plugin. It contributes a repository provider that yields
 * CvsRepository, names CvsSetting as its global settings class, and files itself under the SCM
 * category.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class CvsPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// Returns a single extension, an anonymous provider that only reports which repository
		// class backs CVS.
		return new Object[]{new RepositoryProvider() {

			@Override
			public Class<? extends Repository<?>> getRepositoryClass() {
				return CvsRepository.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return CvsSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
