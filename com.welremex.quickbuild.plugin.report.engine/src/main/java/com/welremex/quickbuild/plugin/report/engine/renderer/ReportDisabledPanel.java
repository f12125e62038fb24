/*
 * Wicket panel that adds no child components of its own, so it shows only its markup.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import org.apache.wicket.markup.html.panel.Panel;

public class ReportDisabledPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public ReportDisabledPanel(String id){
		super(id);
	}
	
}
