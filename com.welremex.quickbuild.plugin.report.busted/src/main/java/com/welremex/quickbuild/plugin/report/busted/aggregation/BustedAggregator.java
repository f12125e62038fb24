/*
 * Reuses the JUnit aggregator and overrides only the category, which it looks up from BustedPlugin
 * so that aggregation works against the Busted category. The editor lists it as Busted Report.
 */
package com.welremex.quickbuild.plugin.report.busted.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregator;

@Editable(name="Busted Report")
public class BustedAggregator extends JUnitAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(BustedPlugin.class);
	}
}
