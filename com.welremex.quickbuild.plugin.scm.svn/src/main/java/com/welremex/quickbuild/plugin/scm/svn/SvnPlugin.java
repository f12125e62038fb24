/*
 * Registers Subversion support with the plugin framework. It contributes one repository provider
 * naming SvnRepository, reports SvnSetting as its setting class and files itself under the SCM
 * category.
 */
package com.welremex.quickbuild.plugin.scm.svn;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class SvnPlugin extends AbstractPlugin {

	@Override
	@SuppressWarnings("unchecked")
	public Object[] getExtensions() {
		// The only extension is an anonymous RepositoryProvider whose sole job is to return the
		// repository class.
		return new Object[] {
				new RepositoryProvider() {
					
					@Override
					public Class<? extends Repository<?>> getRepositoryClass() {
						return SvnRepository.class;
					}
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		return SvnSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}

}
