package com.welremex.quickbuild.plugin.report.checkstyle.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

@Editable(name="CheckStyle Report", description="Define aggregation for CheckStyle reports.")
public class CheckStyleAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;
	
	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(CheckStylePlugin.class);
	}

	@Override
	protected String[] getAggregateColumns() {
		// Nine column names, returned as a new array on each call, so callers cannot alter a
		// shared copy.
		return new String[]{"files", "violations", "highs", "mediums", "normals", "lows", "added", "fixed", "notFixed"};
	}
			
}
