/*
 * Plugin activator whose getExtensions returns null rather than an array of extensions.
 */
package com.welremex.quickbuild.jetty;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

public class Activator extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return null;
	}

}
