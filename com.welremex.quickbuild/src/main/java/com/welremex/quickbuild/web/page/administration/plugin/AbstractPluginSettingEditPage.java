package com.welremex.quickbuild.web.page.administration.plugin;

import com.welremex.quickbuild.web.page.administration.AdministrationPage;

/**
 * Use this page as base for your plugin setting edit page if you do not want
 * to use the default editor provided by plugin framework.
 */
@SuppressWarnings("serial")
public class AbstractPluginSettingEditPage extends AdministrationPage {

}
