/*
 * Writes a whole report as a single XML document to a stream the caller supplies.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class DefaultReportWriter implements ReportWriter {
	private OutputStream out;

	public DefaultReportWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Closing does nothing; the stream stays open and remains the caller's to close.
	 */
	@Override
	public void close() {
	}

	@Override
	public void write(DataReport report) {
		// A null report writes nothing at all.
		if (report == null) {
			return;
		}

		Document doc = DocumentHelper.createDocument(report.toXML());
		XMLHelper.writeXML(doc, out);
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}
}
