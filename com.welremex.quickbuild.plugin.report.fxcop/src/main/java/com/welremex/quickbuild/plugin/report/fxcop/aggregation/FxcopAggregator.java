/*
 * Marks an aggregation as the FxCop kind and reports the category registered for FxcopPlugin; the
 * aggregated gadgets in this plugin accept an aggregation only when its class is exactly this one.
 */
package com.welremex.quickbuild.plugin.report.fxcop.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;

@Editable(name="Fxcop Report")
public class FxcopAggregator extends ReportAggregator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
        // The category is looked up on each call rather than stored in a field.
        return ReportHelper.getCategory(FxcopPlugin.class);
	}

}
