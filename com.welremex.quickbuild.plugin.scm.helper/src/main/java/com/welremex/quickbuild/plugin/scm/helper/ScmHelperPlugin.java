package com.welremex.quickbuild.plugin.scm.helper;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

/**
 * Shared helper classes for the command line based SCM plugins. Contributes no extension itself.
 */
public class ScmHelperPlugin extends AbstractPlugin {

	/**
	 * Set this system property to "true" to make the SCM commands use the fixed executable paths
	 * of the test environment instead of the plugin settings.
	 */
	public static final String TEST_MODE_PROPERTY = "quickbuild.scm.testMode";
	
	public static boolean isTestMode() {
		return Boolean.getBoolean(TEST_MODE_PROPERTY);
	}
	
	@Override
	public Object[] getExtensions() {
		return new Object[0];
	}

}
