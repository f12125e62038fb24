/*
 * Line chart gadget for MSTest statistics. Each call to createRenderer looks up the MSTest
 * category and returns a new MSTestStatsRenderer with simple mode switched on, for use by the
 * inherited LineChartGadget logic.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;
import com.welremex.quickbuild.plugin.report.mstest.renderer.MSTestStatsRenderer;

import java.util.List;

@Editable(name="MSTest Stats", category="Unit Test Statistics")
public class MSTestStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(MSTestPlugin.class);
		
		StatisticsRenderer r = new MSTestStatsRenderer(category);
		// Simple mode is set here, before the renderer is returned, so the base gadget receives it
		// already configured.
		r.setSimpleMode(true);
		
		return r;
	}
	
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Skips", "Duration");
	}

}
