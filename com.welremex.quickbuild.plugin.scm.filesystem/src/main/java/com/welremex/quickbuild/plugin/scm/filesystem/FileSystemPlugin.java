package com.welremex.quickbuild.plugin.scm.filesystem;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

/**
 * Plugin that enables to copy files from arbitrary directory in the file 
 * system to the configuration workspace.
 *
 */
public class FileSystemPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// Registers one repository provider, so FileSystemRepository becomes a selectable
		// repository type. No other extensions are contributed.
		return new Object[]{new RepositoryProvider() {
			
			@Override
			public Class<? extends Repository<?>> getRepositoryClass() {
				return FileSystemRepository.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		// Null means this plugin has no plugin-level settings.
		return null;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SCM;
	}
	
}
