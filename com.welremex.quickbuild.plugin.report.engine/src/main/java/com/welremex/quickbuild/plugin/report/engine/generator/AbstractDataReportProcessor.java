/*
 * Processor base whose default reader produces DataReport objects. loadSourceReport points the
 * shared generator context at one resource, creates a reader (the configured reader type or
 * ReportResourceReader), reads one report and closes the reader even when reading throws.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.ReportResourceReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public abstract class AbstractDataReportProcessor extends AbstractProcessor {

	private static final long serialVersionUID = 1L;

	public AbstractDataReportProcessor(ReportCategory category) {
		super(category);
	}

	protected ResourceReader<DataReport> createDefaultReader() {
		return new ReportResourceReader();
	}

	protected DataReport loadSourceReport(GeneratorResource resource) {
		GeneratorContext context = getContext();
		// Set before the reader is created, because neither the reader's creation nor read() takes
		// the resource as an argument.
		context.setResource(resource);
		ResourceReader<DataReport> reader = (ResourceReader<DataReport>)createReader();
		// When no reader can be created, null is returned and nothing is read.
		if (reader == null)
			return null;
		
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

}
