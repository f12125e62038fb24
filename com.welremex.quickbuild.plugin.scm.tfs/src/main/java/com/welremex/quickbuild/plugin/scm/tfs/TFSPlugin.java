/*
 * Registers TFS support with the plugin system: one RepositoryProvider extension that supplies
 * TfsRepository, TfsPluginSetting as the settings class, and the SCM category.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class TFSPlugin extends AbstractPlugin {

    @Override
    public Object[] getExtensions() {
        // The array holds a single anonymous RepositoryProvider whose one override returns
        // TfsRepository.class.
        return new Object[]{
                new RepositoryProvider(){

                    @Override
                    public Class<? extends Repository<?>> getRepositoryClass() {
                        return TfsRepository.class;
                    }
                }
        };
    }
    
    @Override
    public Class<?> getSettingClass() {
        return TfsPluginSetting.class;
    }
    
    @Override
    public PluginCategory getCategory() {
        return PluginCategory.SCM;
    }
}
