/*
 * Streams an XML report through a StAX event reader into a DataReport, using the report's metadata
 * to decide which values to keep and how to type them. read() runs three steps in order: check
 * that the first element is a report element, turn each following row element into a row, then
 * sort and apply the row limit. The row step applies the optional filter and early stop. Both
 * constructors open the event reader at once, and close() must be called afterwards to release the
 * reader and the underlying stream. The File constructor turns a missing file into an unchecked
 * exception.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportLoadingOption;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;
import com.welremex.quickbuild.plugin.report.engine.exception.ParseException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldStaxReader implements ReportReader {
    
    private final static Logger logger = LoggerFactory.getLogger(OldStaxReader.class);
    /**
     * May be null. Every use checks for that case and then loads all rows, unfiltered and
     * unsorted.
     */
    private ReportLoadingOption option;
    /**
     * Receives rows as they are read, and is the value read() returns.
     */
    private DataReport destReport;

    private XMLEventReader eventReader;
    private InputStream in;
    
    public OldStaxReader(DataReport destReport, InputStream in, ReportLoadingOption option) {
        this.option = option;
        this.destReport = destReport;
        this.in = in;
        this.eventReader = XMLHelper.createXMLEventReader(in);
    }
    
    public OldStaxReader(DataReport destReport, File file, ReportLoadingOption option) {
        this.option = option;
        this.destReport = destReport;
        try {
            this.in = new FileInputStream(file);
            this.eventReader = XMLHelper.createXMLEventReader(in);
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        }
    }

    @Override
    public DataReport read() {
        // The order matters: each step continues from where the previous one left the shared event
        // cursor.
        readReportProps();
        readRows();
        onAfterRead();
        return destReport;
    }

    @Override
    public void close() {
        try {
            eventReader.close();
        } catch (XMLStreamException e) {
            logger.error("Close stax reader failed!", e);
        }
        // The stream is closed separately because closing a StAX event reader does not close the
        // input source it reads from.
        IOUtils.closeQuietly(in);
    }

    protected void readReportProps() {
        StartElement element = getNextElement();
        // An empty document yields no rows: readRows then finds no events and the report stays
        // empty.
        if (element == null) {
            return;
        }
        String qname = element.getName().getLocalPart();
        // The root name is compared ignoring case. Any other name fails with a ParseException that
        // names the destination report.
        if (!qname.equalsIgnoreCase("report")) {
            throw new ParseException(new StringBuilder("The xml report [")
                    .append(destReport.getReportName()).append("] is malformed.").toString());
        } else {
            element.getAttributeByName(new QName("version"));
        }
    }
    
    private void populateField(DataRow row, DataColumn column, String value) {
        // Collection-typed columns keep the raw text. Every other type is converted with
        // fromString, with null as the second argument.
        if (column.getDataType().isCollectionType()) {
            row.setValue(column.getColumnName(), value);
        }  else {
            row.setValue(column.getColumnName(), column.getDataType().fromString(value, null));
        }
    }
    
    private void populateRow(StartElement element, DataRow row) {
        ReportMetaData meta = destReport.getMeta();
        // First pass, over the attributes of the row element. An attribute with no matching column
        // is skipped by catching the exception getColumn throws.
        Iterator it = element.getAttributes();
        while (it.hasNext()) {
            Attribute attribute = (Attribute)it.next();
            String columnName = attribute.getName().getLocalPart();
            // data node may contains more nodes which are not defined in meta.
            try {
                DataColumn column = meta.getColumn(columnName);
                String value = attribute.getValue();
                populateField(row, column, value);
            } catch (ColumnNotFoundException e) {
                continue;
            }
        }
        // Second pass, over the row's child elements. It runs until the next row start element or
        // the end of the document.
        while (eventReader.hasNext()) {
            try {
                XMLEvent event = eventReader.peek(); // peek will not forward the cursor
                if (!event.isStartElement()) {
                    eventReader.nextEvent();
                    continue;
                }
                StartElement e = event.asStartElement();
                String qname = e.getName().getLocalPart();
                // The next row start is left unconsumed so readRows picks it up. Consuming it here
                // would lose that row.
                if ("row".equals(qname)) {
                    break;
                }
                eventReader.nextEvent();
                // For a known column, getElementText reads the text up to the matching end
                // element. Unknown child elements are stepped over one event at a time, and their
                // text and end events fall into the non-start branch above.
                if (meta.hasColumn(qname)) {
                    String value = eventReader.getElementText();
                    populateField(row, meta.getColumn(qname), value);
                }
            } catch (XMLStreamException e) {
                throw ExceptionUtils.wrapAsUnchecked(e);
            }
        }
    }
    
    protected void readRows() {
        // Both flags are fixed before the loop. returnIfFound has no effect unless a filter is
        // set.
        final boolean hasFilter =  option != null && option.hasFilter();
        final boolean returnIfFound = option != null && option.isReturnIfFound();
        try {
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (!event.isStartElement()) {
                    continue;
                }
                StartElement e = event.asStartElement();
                String qname = e.getName().getLocalPart();
                // populateRow consumes each row's children, so the only start elements left here
                // should be rows. Any other name ends the read with a ParseException.
                if (!"row".equalsIgnoreCase(qname)) {
                    throw new ParseException(new StringBuilder("Malformed XML report. The qname [")
                            .append(qname).append("] is not a valid data row").toString());
                }
                DataRow row = destReport.createRow();
                populateRow(e, row);
                if (hasFilter) {
                    // The filter is evaluated against the row's values as a map. It must yield a
                    // Boolean, because the result is cast and unboxed directly.
                    boolean accept = (Boolean)ReportHelper.evaluate(option
                            .getFilterExpression(), row.toMap());
                    if (accept) {
                        destReport.addRow(row);
                    }
                    // Early stop: the first accepted row ends reading and leaves the rest of the
                    // stream unread. Rejected rows never stop it.
                    if (accept && returnIfFound) {
                        return;
                    }
                } else {
                    destReport.addRow(row);
                }
            }

        } catch (XMLStreamException e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        }
    }
    
    protected void onAfterRead() {
        if (option == null) {
            return;
        }
        // Sorting runs only after all accepted rows are collected. The row limit is not applied
        // while reading, so every accepted row is built before setMaxRows is called.
        if (option.hasSortProperty()) {
            destReport.sortRows(option.getOrderBy(), option.isAsc());
        }
        if (option.hasMaxRows()) {
            destReport.setMaxRows(option.getMaxRows());
        }
    }

    // builds a row from the attributes of the given element
    protected DataRow readRow(StartElement element) {
        DataRow row = destReport.createRow();
        ReportMetaData meta = destReport.getMeta();
        Iterator it = element.getAttributes();

        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            final String columnName = attribute.getName().getLocalPart();
            DataColumn column = meta.getColumn(columnName);
            if (column == null) {
                continue;
            }
            String value = attribute.getValue();
            // Same typing rule as populateField.
            if (column.getDataType().isCollectionType()) {
                row.setValue(columnName, value);
            } else {
                row.setValue(columnName, column.getDataType().fromString(value, null));
            }
        }
        
        return row;
    }

    private StartElement getNextElement() {
        XMLEvent event = null;
        // Skips non-element events such as the document start, comments and whitespace. Returns
        // the first start element, or null once the stream is exhausted.
        while (eventReader.hasNext()) {
            try {
                event = eventReader.nextEvent();
            } catch (XMLStreamException e) {
                throw ExceptionUtils.wrapAsUnchecked(e);
            } 
            if (!event.isStartElement()) {
                continue;
            }
            return event.asStartElement();
        }
        return null;
    }

    /**
     * Identifier for this reader implementation.
     */
    public String getType() {
        return "OLD_STAX";
    }

}
