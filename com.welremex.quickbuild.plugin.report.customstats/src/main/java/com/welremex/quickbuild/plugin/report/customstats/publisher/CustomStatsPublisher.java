/*
 * Statistics publisher bound to the one report category given at construction, which getCategory
 * hands to the inherited publishing logic.
 */
package com.welremex.quickbuild.plugin.report.customstats.publisher;

import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.StatisticsReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

@SuppressWarnings("deprecation")
public class CustomStatsPublisher extends StatisticsReportPublisher {
	
	private ReportCategory category;
	
    public CustomStatsPublisher(ReportCategory category) {
    	this.category = category;
    }

	@Override
	public ReportCategory getCategory() {
		return category;
	}
}
