/*
 * Registers Bazaar support with the plugin system by declaring a repository provider, a
 * plugin-wide setting class and the SCM category.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class BazaarPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// The only extension is an anonymous provider whose single job is naming the repository
		// class.
		return new Object[] {new RepositoryProvider() {

			@Override
			public Class<? extends Repository<?>> getRepositoryClass() {
				return BzrRepository.class;
			}
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		// BzrPluginSetting.get() depends on this mapping when it casts the stored setting.
		return BzrPluginSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}
}
