/*
 * Reads a data report for the resource stored on the generator context under the resource key.
 * When the resource's passthrough object is already a DataReport, it is returned as is. Otherwise
 * the category loads the report from the resource's directory using the resource's report data
 * source.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.reader;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

/**
 * The reader that reads a data report from a report resource.
 * 
 *
 */
public class ReportResourceReader implements ResourceReader<DataReport> {

    @Override
    public void close() {
    	
    }
    
	@Override
	public DataReport read() {
		GeneratorResource resource = getResource();
		ReportCategory category = getCategory();
		if (resource != null && resource.exists()) {
			Object passthroughObject = resource.getPassthroughObject();
			if (passthroughObject != null && passthroughObject instanceof DataReport) {
				return (DataReport) passthroughObject;
			}
			ReportDataSource rds = resource.getReportResource();
			if (rds == null) {
				throw new ReportException("Report resource is not defined.");
			}
			File dir = resource.getFile();
			return category.loadReport(dir, rds);
		}
		return null;
	}
	
	@Override
	public String getType() {
		return "REPORT";
	}
	
	/**
	 * Casts whatever is stored under the resource key, so a value of another type fails here with
	 * a ClassCastException.
	 */
	public GeneratorResource getResource() {
		return (GeneratorResource) GeneratorContext.getContext().get("generator.context.resource");
	}
	
	public ReportCategory getCategory() {
		return GeneratorContext.getContext().getReportCategory();
	}
}
