package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

/**
 * A build gadget showing one renderer of a category the way the build dashboard shows it: as a
 * module linking to a tab of the category's build report.
 */
public abstract class DashboardTypeGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * The renderer shown inside the module.
	 */
	protected abstract AbstractRenderer createContentRenderer();

	/**
	 * Title of the build report tab the module links to.
	 */
	protected abstract String getToTab();

	@Override
	protected AbstractRenderer createRenderer() {
		AbstractRenderer content = createContentRenderer();
		DashboardRenderer dashboard = new DashboardRenderer(content.getCategory());
		DashboardModule module = new DashboardModule(dashboard);
		module.setToTab(getToTab());
		module.setRenderer(content);
		dashboard.addModule(module);
		return dashboard;
	}

}
