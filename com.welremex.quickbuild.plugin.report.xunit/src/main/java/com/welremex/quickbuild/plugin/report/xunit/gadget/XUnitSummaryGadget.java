/*
 * Base for per-build test summary gadgets: the plugin declaring the concrete subclass gives the
 * report category, and createRenderer returns a dashboard whose single module, on the "By Test"
 * tab, renders with an XUnitSummaryRenderer.
 */
package com.welremex.quickbuild.plugin.report.xunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.xunit.renderer.XUnitSummaryRenderer;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

/**
 * Display test summary report.
 *
 */
public abstract class XUnitSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	protected Class<? extends AbstractReportPlugin> getPluginClass() {
		// Uses the runtime subclass, so each plugin's own gadget subclass maps to that plugin's
		// class.
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		return (Class<? extends AbstractReportPlugin>) plugin.getClass();
	}

	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(getPluginClass());
		DashboardRenderer r = new DashboardRenderer(category);  
		// The module takes its dashboard in the constructor yet only joins it through addModule,
		// after its tab and renderer are set.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Test");
		module.setRenderer(new XUnitSummaryRenderer(category));
		r.addModule(module);
		return r;
	}

}
