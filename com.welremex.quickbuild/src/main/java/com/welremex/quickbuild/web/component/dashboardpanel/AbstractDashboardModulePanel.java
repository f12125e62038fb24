package com.welremex.quickbuild.web.component.dashboardpanel;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Abstract class for the panels which can be used in show the overview of the report page.
 *
 */
public class AbstractDashboardModulePanel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel id of the module panel.
	 */
	public static final String OVERVIEW_PANEL_ID = "module";
	
	/**
	 * Every module uses this fixed id, which is the child id each overview list item renders.
	 */
	public AbstractDashboardModulePanel() {
		super(OVERVIEW_PANEL_ID);
	}

	public AbstractDashboardModulePanel(IModel model) {
		super(OVERVIEW_PANEL_ID, model);
	}

}
