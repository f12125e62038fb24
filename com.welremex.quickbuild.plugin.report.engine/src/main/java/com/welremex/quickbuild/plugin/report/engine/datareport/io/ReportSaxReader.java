/*
 * Reads a report by loading its whole XML document at once, then appends one row per child of the
 * root element to a report the caller supplies.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class ReportSaxReader implements ReportReader {
	private DataReport destReport;
	private InputStream in;

	public ReportSaxReader(DataReport destReport, InputStream in, ReportDataSource option) {
		this.destReport = destReport;
		this.in = in;
	}

	/**
	 * If the file is missing, the exception is rethrown wrapped as an unchecked one.
	 */
	public ReportSaxReader(DataReport report, File file, ReportDataSource option) {
		this.destReport = report;
		try {
			this.in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(in);
	}

	@Override
	public DataReport read() {
		Document doc = XMLHelper.readXML(in);
		// If readXML gives back a null document, the target report is returned unchanged.
		if (doc == null) {
			return destReport;
		}

		// Each child element is parsed by DataRow.fromXML, and the new rows follow any rows the
		// report already holds.
		for (Object node : doc.getRootElement().elements()) {
			Element element = (Element) node;
			DataRow row = destReport.createRow();
			row.fromXML(element);
			destReport.addRow(row);
		}

		return destReport;
	}

	@Override
	public String getType() {
		return "SAX";
	}

}
