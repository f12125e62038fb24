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
		// True only when the runtime class is ChangesAggregator or one of its supertypes, so a
		// subclass of ChangesAggregator is rejected.
		return aggregation.getClass().isAssignableFrom(ChangesAggregator.class);
	}

}
