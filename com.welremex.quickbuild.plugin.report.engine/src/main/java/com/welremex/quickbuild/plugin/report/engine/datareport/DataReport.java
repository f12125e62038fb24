/*
 * DataReport keeps an ordered list of DataRow values whose column layout comes from a shared
 * ReportMetaData. Rows are appended, looked up, filtered, sorted, truncated or merged in place.
 * Expression-based lookups and filters pass each row's toMap() to ReportHelper.evaluate, while
 * merge runs per-column ScriptEngine expressions over the variables x and y. XML persistence goes
 * through DefaultReportWriter and ReportStaxReader, which call back into toXML and fromXML, under
 * a per-file lock. CSV and TSV export write a header of column display names and then one line per
 * row.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.io.DefaultReportWriter;
import com.welremex.quickbuild.plugin.report.engine.datareport.io.ReportStaxReader;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datatype.AbstractCollectionType;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.StringType;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVWriter;
import com.welremex.quickbuild.plugin.report.engine.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.Pair;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row order matters throughout: getRow, equals, getRowIndexMap and merge all address rows by their
 * position in the list.
 */
public class DataReport extends AbstractTypedXMLObject {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(DataReport.class);

    /**
     * Excluded from XStream output and fixed at construction; every column, primary-key and stats
     * lookup delegates to it.
     */
    @XStreamOmitField
    private final ReportMetaData meta;

    /**
     * setRows stores the given list itself, and getRows returns this same list, so callers that
     * change it change the report.
     */
    private List<DataRow> rows = new ArrayList<DataRow>();

    /**
     * Starts as the JVM default; toXML writes it out and fromXML replaces it.
     */
    private Locale locale = Locale.getDefault();

    private String version;

    public DataReport(ReportMetaData meta) {
        this.meta = meta;
    }

    public String getReportName() {
        return meta.getReportName();
    }

    public String getOutputName() {
        return meta.getOutputName();
    }

    /**
     * Rebuilt from the metadata on every call, so getColumnsCount pays the same cost each time it
     * is called.
     */
    public List<DataColumn> getColumns() {
        return Arrays.asList(meta.getColumns());
    }

    public int getColumnsCount() {
        return getColumns().size();
    }

    public DataColumn getColumn(int index) {
        return meta.getColumn(index);
    }

    public DataColumn getColumn(String columnName) {
        return meta.getColumn(columnName);
    }

    public int getRowsCount() {
        return rows.size();
    }

    public DataType getDataType(String columnName) {
        return meta.getColumn(columnName).getDataType();
    }

    public DataType getDataType(int index) {
        return meta.getColumn(index).getDataType();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataRow getRow(int index) {
        return rows.get(index);
    }

    /**
     * Both createRow variants bind the row to this report but do not add it to rows; the
     * no-argument form gives one null slot per column.
     */
    public DataRow createRow(Object[] values) {
        return new DataRow(this, values);
    }

    public DataRow createRow() {
        return new DataRow(this, new Object[getColumnsCount()]);
    }

    /**
     * The id is the list size after the append, so the first row added gets id 1 and the third
     * gets id 3.
     */
    public DataRow addRow(Object[] values) {
        DataRow row = createRow(values);
        rows.add(row);
        row.setId(getRowsCount());
        
        return row;
    }

    public DataRow addRow() {
        return addRow(new Object[getColumnsCount()]);
    }

    /**
     * A null row adds an empty row. With equal metadata the values array is handed over by
     * position; otherwise values are copied column by column by name.
     */
    public DataRow addRow(DataRow row) {
        if (row == null) {
            return addRow();
        } else {
            DataRow destRow = null;
            // Equal metadata means the column positions line up, so no name lookup is needed.
            if (meta.equals(row.getReport().getMeta())) {
                destRow = addRow(row.getValues());
            } else {
                destRow = addRow();
                for (DataColumn column : meta.getColumns()) {
                    // Columns the source row does not have raise ColumnNotFoundException, which is
                    // swallowed so those slots stay null; columns that exist only in the source
                    // are dropped.
                    try {
                        destRow.setValue(column.getColumnName(), row.getValue(column.getColumnName()));
                    } catch (ColumnNotFoundException e) {
                    }
                }
            }
            return destRow;
        }
    }

    public void removeRow(int index) {
        rows.remove(index);
    }

    public void removeRow(DataRow row) {
        rows.remove(row);
    }

    /**
     * The condition sees the row's own column values as top-level names, and its result is cast to
     * Boolean. The first row that matches is returned, or null when none does.
     */
    public DataRow findRow(String matchCondition) {
        for (DataRow sourceRow : rows) {
            boolean accept = (Boolean) ReportHelper.evaluate(matchCondition, sourceRow.toMap());
            if (accept) {
                return sourceRow;
            }
        }
        return null;
    }
    /**
     * Iterables.find with a null default returns the first matching row, or null instead of
     * throwing when nothing matches.
     */
    public DataRow findRow(Predicate<DataRow> predicate) {
    	return Iterables.find(rows, predicate, null);
    }
    
    public void clear() {
        rows.clear();
    }

    /**
     * The caller's context map is changed: "current" is replaced with each row's map in turn and
     * still holds the last one tested afterwards. When the condition is empty, the primary-key
     * default compares current with source, so the context must already hold "source".
     */
    public DataRow findRow(Map<String, Object> emContext, String matchCondition) {
        if (StringUtils.isEmpty(matchCondition)) {
            matchCondition = createDefaultMatchCondition();
        }
        for (DataRow row : rows) {
            emContext.put("current", row.toMap());
            boolean match = (Boolean) ReportHelper.evaluate(matchCondition, emContext);
            if (match) {
                return row;
            }
        }
        return null;
    }

    /**
     * Puts the source row under "source" so that conditions, including the default one, can
     * compare it with "current".
     */
    public DataRow findRow(DataRow sourceRow, String matchCondition) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("source", sourceRow.toMap());
        return findRow(map, matchCondition);
    }

    /**
     * A null column array means matching on the primary columns. The first row that
     * DataRowComparator finds equal on those columns is returned.
     */
    public DataRow findRow(DataRow sourceRow, DataColumn[] compareColumns) {
        if (compareColumns == null) {
            compareColumns = meta.getPrimaryColumns();
        }

        DataRowComparator comparator = new DataRowComparator(compareColumns);

        for (DataRow row : rows) {
            if (comparator.isEqual(sourceRow, row)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Pairs whose names are not columns are ignored. Given ("a", 1) and ("zz", 2) with no column
     * zz, only column a is compared. If no pair names a column, the result is null.
     */
    public DataRow findRow(Pair<String, Object>... values) {
        if (values == null || values.length == 0) {
            return null;
        }

        List<Pair<String, Object>> cached = new ArrayList<Pair<String, Object>>();
        for (int i = 0; i < values.length; i++) {
            if (getMeta().hasColumn(values[i].getFirst())) {
                cached.add(values[i]);
            }
        }
        if (cached.isEmpty()) {
            return null;
        }

        for (DataRow row : rows) {
            boolean found = true;

            for (Pair<String, Object> each : cached) {
                Object v1 = row.getValue(each.getFirst());
                Object v2 = each.getSecond();

                DataColumn column = getMeta().getColumn(each.getFirst());

                // Equality is decided by the column's data type, and the first differing pair
                // rules the row out.
                if (!column.getDataType().isEqual(v1, v2)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return row;
            }
        }
        return null;
    }

    /**
     * True compares every column; false compares only the primary columns.
     */
    public DataRow findRow(DataRow sourceRow, boolean wholeRowMatch) {
        DataColumn[] columns = null;
        if (wholeRowMatch) {
            columns = getColumns().toArray(new DataColumn[0]);
        } else {
            columns = meta.getPrimaryColumns();
        }
        return findRow(sourceRow, columns);
    }

    /**
     * For primaries id and name this builds "(current.id == source.id) && (current.name ==
     * source.name) && true". The trailing true keeps the expression valid when there are no
     * primaries, and it then matches the first row.
     */
    protected String createDefaultMatchCondition() {
        DataColumn[] primaries = meta.getPrimaryColumns();

        StringBuffer sb = new StringBuffer();
        for (DataColumn column : primaries) {
            sb.append("(" + "current" + '.' +
                    column.getColumnName() + " == " + "source" + "." + column.getColumnName() + ")");
            sb.append(" && ");
        }
        sb.append("true");
        logger.debug("createDefaultMatchCondition() - " + sb.toString());
        return sb.toString();
    }

    public List<DataRow> getRows() {
        return rows;
    }

    public void setRows(List<DataRow> rows) {
        this.rows = rows;
    }

    public ReportMetaData getMeta() {
        return meta;
    }

    public void sortRows(List<Order> orders) {
        Collections.sort(rows, new DataRowComparator(orders));
    }

    /**
     * The names are split on commas, trimmed, and empty pieces dropped, so " b, ,c" sorts by b
     * then c, all in the same direction.
     */
    public void sortRows(String sortColumnNames, boolean asc) {
        if (StringUtils.isEmpty(sortColumnNames)) {
            return;
        }

        List<String> tokens = Lists.newArrayList(Splitter.on(",").trimResults().omitEmptyStrings()
                .split(sortColumnNames));

        DataColumn[] columns = new DataColumn[tokens.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = meta.getColumn(tokens.get(i));
        }
        Collections.sort(rows, new DataRowComparator(columns, asc));
    }

    /**
     * Zero or negative leaves the rows unchanged. Otherwise the first maxRows rows are kept (10
     * rows with maxRows 3 keep indexes 0 to 2), copied into a new list so that no subList view of
     * the old list is kept.
     */
    public void setMaxRows(int maxRows) {
        if (maxRows <= 0) {
            return;
        }

        int endIndex = Math.min(maxRows, rows.size());
        List<DataRow> newRows = new ArrayList<DataRow>();
        newRows.addAll(rows.subList(0, endIndex));
        this.rows = newRows;
    }

    /**
     * Builds the copy by reflection, so a subclass needs a constructor that takes a
     * ReportMetaData. withValues copies the list but shares the same DataRow objects.
     */
    public DataReport newInstance(boolean withValues) {
        DataReport destReport = (DataReport) ClassUtils.instantiateClass(getClass(), new Object[] { meta });
        if (withValues) {
            destReport.setRows(new ArrayList<DataRow>(rows));
        }
        return destReport;
    }

    /**
     * Takes ownership of the stream: both the writer and the stream are closed even when writing
     * fails.
     */
    public void saveToXML(OutputStream out) {
        DefaultReportWriter writer = new DefaultReportWriter(out);
        try {
            writer.write(this);
        } finally {
            writer.close();
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Holds the file's write lock for the whole write. FileNotFoundException is rethrown
     * unchecked.
     */
    public void saveToXML(File file) {
        Lock writeLock = LockUtils.lockForWrite(file);
        try {
            saveToXML(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The reader is given this report to fill in; it and the stream are closed even on failure.
     */
    public void loadFromXML(InputStream in) {
        ReportStaxReader reader = new ReportStaxReader(this, in);
        try {
            reader.read();
        } finally {
            reader.close();
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * A missing file is a silent no-op that leaves the report unchanged; otherwise the read runs
     * under the file's read lock.
     */
    public void loadFromXML(File file) {
        if (!file.exists()) {
            return;
        }

        Lock lock = LockUtils.lockForRead(file);
        try {
            loadFromXML(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void fromXML(Element element) throws ReportException {
        String localeStr = XMLHelper.getString(element, "locale");
        locale = ReportHelper.getLocale(localeStr);

        List<Element> elements = element.elements();
        for (Element node : elements) {
            DataRow row = addRow();
            row.fromXML(node);
        }
    }

    @Override
    public Element toXML() throws ReportException {
        Element element = super.toXML();

        element.addAttribute("name", meta.getReportName());
        element.addAttribute("version", getVersion());
        element.addAttribute("locale", locale.toString());

        for (DataRow row : rows) {
            element.add(row.toXML());
        }
        return element;
    }
    
    /**
     * Values go through each column's data type asString, with null written as an empty string.
     * The Writer is flushed but not closed.
     */
    private void toCSV(Writer w, char delim) throws IOException {
    	CSVWriter writer = new CSVWriter(w, delim);
    	DataColumn[] columns = meta.getColumns();
    	
    	List<String> fields = Lists.newArrayListWithCapacity(columns.length);
    	for (DataColumn each: columns) {
    		fields.add(each.getDisplayName());
    	}
    	writer.writeLine(fields);

    	for (DataRow each: getRows()) {
    		List<String> list = Lists.newArrayListWithCapacity(columns.length);
    		for (DataColumn column: columns) {
    			String v = column.getDataType().asString(each.getValue(column.getColumnName()));
    			if (v == null)
    				v = "";
    			list.add(v);
    		}
    		writer.writeLine(list);
    	}
    	
    	w.flush();
    }
    
    /**
     * IOException is rethrown as ReportException, as it is in toTSV.
     */
    public void toCSV(Writer w) {
    	try {
			toCSV(w, ',');
		} catch (IOException e) {
			throw new ReportException(e);
		}
    }
    
    public void toTSV(Writer w) {
    	try {
			toCSV(w, '\t');
		} catch (IOException e) {
			throw new ReportException(e);
		}
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getType() {
        return "DEFAULT";
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(meta, version, rows);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof DataReport)) {
            return false;
        }

        DataReport other = (DataReport) obj;

        // Metadata, version and locale must match before any row is looked at.
        boolean equal = Objects.equal(meta, other.meta) && Objects.equal(version, other.version)
                && Objects.equal(locale, other.locale);
        if (!equal) {
            return false;
        }
        // Checking the row counts first keeps other.getRow(i) within range in the loop below.
        if (getRowsCount() != other.getRowsCount()) {
            return false;
        }
        DataColumn[] columns = meta.getColumns();

        for (int i = 0; i < getRowsCount(); i++) {
            DataRow row1 = getRow(i);
            DataRow row2 = other.getRow(i);
            DataRowComparator comparator = new DataRowComparator(columns);
            if (!comparator.isEqual(row1, row2)) {
                return false;
            }
        }
        return true;
    }

    public ReportStats createReportStats() {
        return new ReportStats(meta.getStatsMeta());
    }

    /**
     * Matches by DataColumn.equals rather than by name.
     */
    public boolean containsColumn(DataColumn column) {
        for (DataColumn aColumn : meta.getColumns()) {
            if (aColumn.equals(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on meta.getColumn throwing ColumnNotFoundException for an unknown name.
     */
    public boolean containsColumn(String columnName) {
        try {
            meta.getColumn(columnName);
            return true;
        } catch (ColumnNotFoundException e) {
            return false;
        }
    }

    /**
     * An empty expression returns the report's own list rather than a copy.
     */
    public List<DataRow> getFilteredRows(String filterExpression) {
        if (StringUtils.isEmpty(filterExpression)) {
            return rows;
        }

        // Each backslash is doubled before evaluation, so a\b becomes a\\b.
        filterExpression = StringUtils.replace(filterExpression, "\\", "\\\\");
        List<DataRow> result = new ArrayList<DataRow>();
        for (DataRow row : rows) {
            boolean accept;
            accept = (Boolean) ReportHelper.evaluate(filterExpression, row.toMap());
            if (accept) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Replaces the rows with the result; with isContaining false, this drops every row that
     * contains the text.
     */
    public void filter(String[] columnNames, String filter, boolean isContaining) {
        List<DataRow> rows = getFilteredRows(columnNames, filter, isContaining);
        setRows(rows);
    }

    /**
     * With no names given, every StringType column is searched. Matching is a case-insensitive
     * substring test: filter "ab" matches "xABy". isContaining keeps rows where any searched
     * column matches, and false keeps rows where none does.
     */
    public List<DataRow> getFilteredRows(String[] columnNames, String filter, boolean isContaining) {
        if (columnNames == null || columnNames.length == 0) {
            List<String> names = new ArrayList<String>();
            for (DataColumn column : meta.getColumns()) {
                if (column.getDataType() instanceof StringType) {
                    names.add(column.getColumnName());
                }
            }
            columnNames = names.toArray(new String[names.size()]);
        }

        List<DataRow> rows = new ArrayList<DataRow>();
        filter = filter.toUpperCase();
        for (DataRow row : this.rows) {
            boolean found = false;
            for (String name : columnNames) {
                // Each searched column's value is cast to String, so the named columns must hold
                // strings.
                String str = (String) row.getValue(name);
                if (str != null && str.toUpperCase().contains(filter)) {
                    found = true;
                }
            }
            if (isContaining && found) {
                rows.add(row);
                continue;
            }
            if (!isContaining && !found) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * With no names given, the report's own list is returned. Every name other than id must match
     * through its column data type, and the first mismatch rejects the row.
     */
    public List<DataRow> getFilteredRows(String[] filterNames, Object[] values) {
        if (filterNames == null || filterNames.length == 0) {
            return rows;
        } else {
            List<DataRow> result = new ArrayList<DataRow>();
            for (DataRow row : rows) {
                boolean accept = true;
                for (int i = 0; i < filterNames.length; i++) {
                    if (filterNames[i].equals("id")) {
                        // an id filter decides the row on its own
                        if (row.getId() == (Long) values[i]) {
                            accept = true;
                        } else {
                            accept = false;
                        }
                        break;
                    } else {
                        DataColumn column = getColumn(filterNames[i]);
                        if (!column.getDataType().isEqual(row.getValue(filterNames[i]), values[i])) {
                            accept = false;
                            break;
                        }
                    }
                }
                if (accept) {
                    result.add(row);
                }
            }
            return result;
        }
    }

    public void filter(String filterExpression) {
        List<DataRow> rows = getFilteredRows(filterExpression);
        setRows(rows);
    }

    /**
     * With x holding the current value and y the incoming one: buildId (in any letter case) and
     * any other type take y; numbers add, so 3 and 4 give 7; booleans are ANDed; a collection has
     * y added into x and returns x itself.
     */
    protected String getMergeExpression(DataColumn c) {
        if (c.getColumnName().equalsIgnoreCase("buildId")) {
            return "y";
        } else if (c.getDataType().isNumericType()) {
            return "x + y";
        } else if (c.getDataType() instanceof BooleanType) {
            return "x && y";
        } else if (c.getDataType() instanceof AbstractCollectionType) {
            return "x.addAll(y); return x;";
        } else {
            return "y";
        }
    }

    /**
     * Merges by the primary columns.
     */
    public void merge(DataReport another) {
        merge(another, getMeta().getPrimaryColumns());
    }

    public void merge(DataReport another, String[] columnNames) {
        DataColumn[] columns = new DataColumn[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = getColumn(columnNames[i]);
        }
        merge(another, columns);
    }

    /**
     * A null or empty report is a no-op. Key columns are only matched, never combined. An incoming
     * row with a new key is appended, with its values copied by this report's column names; a row
     * with a known key has each other column combined with the expression from getMergeExpression.
     */
    public void merge(DataReport another, DataColumn[] byColumns) {
        if (another == null || another.isEmpty()) {
            return;
        }

        Map<String, String> expressions = new HashMap<String, String>();
        Set<String> keyColumnNames = new LinkedHashSet<String>();
        for (DataColumn c : byColumns) {
            keyColumnNames.add(c.getColumnName());
        }
        for (DataColumn c : getMeta().getColumns()) {
            if (!keyColumnNames.contains(c.getColumnName())) {
                expressions.put(c.getColumnName(), getMergeExpression(c));
            }
        }

        ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
        Map<String, Integer> map = getRowIndexMap(byColumns);

        for (DataRow row : another.getRows()) {
            String key = row.getRowKeyString(byColumns);
            Integer index = map.get(key);
            if (index == null) {
                DataRow dest = addRow();
                // The key is recorded at once, so later rows in another with the same key merge
                // into this new row instead of adding duplicates.
                map.put(key, getRowsCount() - 1);
                dest.setId(getRowsCount());
                for (DataColumn column : getMeta().getColumns()) {
                    dest.setValue(column.getColumnName(), row.getValue(column.getColumnName()));
                }
            } else {
                DataRow dest = getRow(index.intValue());
                Map<String, Object> context = new HashMap<String, Object>();
                Object value;
                for (String name : expressions.keySet()) {
                    // x is the value already in this report and y is the incoming one; the result
                    // is written back into this report's row.
                    context.put("x", dest.getValue(name));
                    context.put("y", row.getValue(name));
                    value = em.evaluate(expressions.get(name), context);
                    dest.setValue(name, value);
                }//for loop
            }
        }//for loop
    }

    /**
     * If rows share a key string, a later row overwrites an earlier one, so each key maps to the
     * last row's index.
     */
    public Map<String, Integer> getRowIndexMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < rows.size(); i++) {
            DataRow row = rows.get(i);
            map.put(row.getRowKeyString(), i);
        }
        return map;
    }

    public Map<String, Integer> getRowIndexMap(DataColumn[] columns) {
        // A LinkedHashMap keeps keys in row order; duplicate keys again keep the last index.
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < rows.size(); i++) {
            DataRow row = rows.get(i);
            map.put(row.getRowKeyString(columns), i);
        }
        return map;
    }

    /**
     * Resolves the names to columns and then indexes the rows by those columns.
     */
    public Map<String, Integer> getRowIndexMap(String[] columnNames) {
        DataColumn[] columns = new DataColumn[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = getColumn(columnNames[i]);
        }
        return getRowIndexMap(columns);
    }

    @Override
    public String toString() {
        return getReportName();
    }

    /**
     * Names the class that holds the migration steps for this report type.
     */
    protected Class<?> getMigratorClass() {
        return DataReportMigrator.class;
    }

    /**
     * toXML writes a report as an element of this name.
     */
    @Override
    public String getElementName() {
        return "report";
    }
}
