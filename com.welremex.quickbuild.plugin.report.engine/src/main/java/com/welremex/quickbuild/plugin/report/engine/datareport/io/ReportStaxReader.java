/*
 * Reads a report's XML as a stream of StAX events. It takes the locale from the report element and
 * turns each row element into a dom4j Element, through the inherited readElement, before building
 * a DataRow from it. Subclasses can hook in through onAfterRead, readReportInfo and readRow.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.STAXEventReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportStaxReader extends STAXEventReader implements ReportReader {
	private static final Logger logger = LoggerFactory.getLogger(ReportStaxReader.class);
	private DataReport destReport;
	private InputStream in;
	private XMLEventReader reader;
	/**
	 * Checked before each event; once it is true, the loop ends and onAfterRead runs.
	 */
	private boolean stopReading = false;

	public ReportStaxReader(DataReport destReport, InputStream in) {
		this.destReport = destReport;
		this.in = in;
		this.reader = XMLHelper.createXMLEventReader(in);
	}

	public ReportStaxReader(DataReport report, File file) {
		this.destReport = report;
		try {
			this.in = new FileInputStream(file);
			this.reader = XMLHelper.createXMLEventReader(in);
		} catch (FileNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	/**
	 * Closes both the input stream and the event reader; a failure while closing the reader is
	 * logged, not thrown.
	 */
	@Override
	public void close() {
		IOUtils.closeQuietly(in);
		try {
			reader.close();
		} catch (XMLStreamException e) {
			logger.error("Close inputstream failed! Ignored.", e);
		}
	}

	@Override
	public DataReport read() {
		try {
			while (reader.hasNext() && !stopReading) {
				// Using peek leaves a row's start event unread, so readElement can consume the
				// whole row element from its start tag.
				XMLEvent nextEvent = reader.peek();
				int type = nextEvent.getEventType();
				if (type == XMLEvent.START_ELEMENT) {
					StartElement s = nextEvent.asStartElement();
					String elementName = s.getName().getLocalPart();
					// Only the report start event is consumed here; its child elements stay in the
					// stream and are reached on later passes of the loop.
					if (elementName.equalsIgnoreCase("report")) {
						StartElement element = reader.nextEvent().asStartElement();
						readReportInfo(element);
					} else if (elementName.equalsIgnoreCase("row")) {
						Element element = readElement(reader);
						readRow(element);
					} else {
						// Other events are consumed only to move the stream forward.
						reader.nextEvent();
					}
				} else {
					reader.nextEvent();
				}
			}
		} catch (XMLStreamException e) {
			// Malformed XML is logged and rethrown as unchecked, so onAfterRead does not run.
			logger.error("This report is malformed.", e);
			throw ExceptionUtils.wrapAsUnchecked(e);
		}

		onAfterRead();

		return destReport;
	}

	@SuppressWarnings("unchecked")
	protected void readReportInfo(StartElement element) {
		Iterator<Attribute> it = element.getAttributes();
		while (it.hasNext()) {
			Attribute attr = it.next();
			String attrName = attr.getName().getLocalPart();
			if (ReportHelper.isEquals(attrName, "version")) {
				continue;
			} else if (ReportHelper.isEquals(attrName, "locale")) {
				destReport.setLocale(ReportHelper.getLocale(attr.getValue()));
			}
		}
	}

	protected void readRow(Element element) {
		DataRow row = destReport.createRow();
		row.fromXML(element);
		// The object that addRow returns is given the id parsed from the XML.
		destReport.addRow(row).setId(row.getId());
	}

	/**
	 * Empty hook that runs after a read finishes without error.
	 */
	protected void onAfterRead() {
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

}
