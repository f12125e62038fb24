package com.welremex.quickbuild.plugin.report.changes.aggregation;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;

@Editable(
		name="Commits Aggregated Overview", 
		category="Changes and Issues")
public class ChangesAggregationOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The category is looked up again each time a renderer is created.
		ReportCategory category = ReportHelper.getCategory(ChangesPlugin.class);
		return new ChangesAggregationOverviewRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == ChangesAggregator.class;
	}

}
