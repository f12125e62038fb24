/*
 * Reads the stored statistics for a report resource. A passthrough object already held by the
 * resource is used first, either a ReportStats itself or the stats of a DataReport. Otherwise the
 * stats file beside the resource's file is loaded into a new ReportStats built from the category's
 * stats metadata for that report.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.reader;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStatsMetaData;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;

import java.io.File;

/**
 * Load previous stats data file.
 */

public class ReportStatsReader extends ReportResourceReader {

	@Override
	public ReportStats read() {
		GeneratorResource resource = getResource();
		
		if (resource == null)
			return null;
		
		// check passthrough object
		Object passthroughObject = resource.getPassthroughObject();
		if (passthroughObject != null) {
			if (passthroughObject instanceof ReportStats)
				return (ReportStats) passthroughObject;
			if (passthroughObject instanceof DataReport) {
				DataReport dataReport = (DataReport) passthroughObject;
				return dataReport.getReportStats();
			}
		}
		
		File file = resource.getFile();		
		ReportStatsMetaData statsMeta = getCategory().getMeta(resource.getReportResource().getReportName()).getStatsMeta();
		// calculate stats report filename
		String fileName = file.getAbsolutePath();
		int pos = fileName.lastIndexOf(".");
		// The extension is replaced only when the last dot comes after the last separator, so a
		// dot in a directory name is kept: /data/run.v1/report.xml becomes /data/run.v1/report
		// plus the stats suffix, while /data/run.v1/report simply gets the suffix appended.
		if (pos > 0 && pos > fileName.lastIndexOf(File.separatorChar)) {
			fileName = fileName.substring(0, pos) + ReportStatsMetaData.getFileSuffix();
		} else {
			fileName += ReportStatsMetaData.getFileSuffix();
		}
		File statsFile = new File(fileName);
		ReportStats reportStats = new ReportStats(statsMeta);
		reportStats.load(statsFile);
		
		return reportStats;
	}

	@Override
	public String getType() {
		return "STATS_DATA";
	}
	
}
