/*
 * Supplies a dashboard gadget that shows an MBUnit overview across aggregated builds. The base
 * gadget gets its renderer from createRenderer and asks isValidAggregation whether to accept an
 * aggregation.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregator;

@Editable(name="MBUnit Aggregated Overview", category = "Unit Test Reports")
@SuppressWarnings("unused")
public class MBAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The category comes from the MBUnit plugin class, so the renderer works on that plugin's
		// report category and not another plugin's.
		ReportCategory category = ReportHelper.getCategory(MBUnitPlugin.class);
		return new MBAggregatedOverviewRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == MBUnitAggregator.class;
	}

}
