/*
 * Plugin entry class that contributes no extensions; getExtensions returns null.
 */
package com.welremex.quickbuild.plugin.report.xunit;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

public class XUnitPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return null;
	}
}
