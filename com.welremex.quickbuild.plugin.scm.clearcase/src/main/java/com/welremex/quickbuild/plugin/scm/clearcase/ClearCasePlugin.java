/*
 * Registers ClearCase support with the plugin framework. It contributes a single extension, a
 * repository provider that names ClearCaseRepository as its repository type. It also declares
 * ClearCaseSetting as the plugin's settings class and files the plugin under the SCM category.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.Repository;

public class ClearCasePlugin extends AbstractPlugin {

    @Override
    public Object[] getExtensions() {
        return new Object[] { new RepositoryProvider() {

            @Override
            public Class<? extends Repository<?>> getRepositoryClass() {
                return ClearCaseRepository.class;
            }
            
        }};
    }

    @Override
    public Class<?> getSettingClass() {
        return ClearCaseSetting.class;
    }

    @Override
    public PluginCategory getCategory() {
        return PluginCategory.SCM;
    }

}
