/*
 * Publishes changes statistics through the changes plugin's category, and only for builds whose
 * changes collection is not empty.
 */
package com.welremex.quickbuild.plugin.report.changes.generator;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.changes.ChangesCategory;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.StatisticsReportPublisher;

public class ChangesStatsProvider extends StatisticsReportPublisher {

	@Override
	public boolean isApplicable(Build build) {
		return !build.getChanges().isEmpty();
	}

	@Override
	protected ChangesCategory getCategory() {
		return (ChangesCategory) ReportHelper.getCategory(ChangesPlugin.class);
	}
}
