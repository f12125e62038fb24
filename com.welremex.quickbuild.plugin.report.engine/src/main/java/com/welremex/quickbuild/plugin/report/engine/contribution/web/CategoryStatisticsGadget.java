/*
 * A configuration-based gadget whose body method returns null rather than a panel; it holds no
 * state beyond its serial version.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.extensionpoint.support.ConfigurationBasedGadget;

import org.apache.wicket.markup.html.panel.Panel;

public class CategoryStatisticsGadget extends ConfigurationBasedGadget {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected Panel renderBodyForConfiguration(String panelId) {
		return null;
	}

}
