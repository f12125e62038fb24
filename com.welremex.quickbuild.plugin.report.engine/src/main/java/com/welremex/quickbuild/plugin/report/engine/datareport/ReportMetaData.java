/*
 * Describes a report's structure: its name, its group, its ordered columns, an optional stats
 * description and the SQL that creates its table. Columns live in a name-keyed map, and a separate
 * bidirectional map ties each upper-cased name to the position rows use in their value arrays.
 * addColumn, removeColumn and renameColumn keep the two maps in step. The constructor adds the ID
 * column first, at position 0. fromXML loads columns and stats settings and then derives the
 * default table SQL, and getStatsQueries turns column types into aggregate queries.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.migration.MigrationHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.datatype.IdType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.internal.util.SerializationHelper;

public class ReportMetaData extends AbstractTypedXMLObject {
	
	private static final long serialVersionUID = 1L;
	
	@Alias(name="name")
	@XStreamAlias("name")
	@XStreamAsAttribute
	private String reportName;
	
	/**
	 * Backed by a LinkedHashMap, which keeps columns in the order they were added.
	 */
	@XStreamAlias("columns")
	@XStreamImplicit(itemFieldName="column")
	private Map<String, DataColumn> dataColumns = 
			CaseInsensitiveMap.create(new LinkedHashMap<String, DataColumn>());
	
	/**
	 * Maps each upper-cased column name to its array position; it is not serialized by XStream and
	 * is filled by addColumn and rebuildIndexes.
	 */
	@XStreamOmitField
	private BiMap<String, Integer> indexes = HashBiMap.create();
	
	@Alias(name="group")
	@XStreamAsAttribute
	private ReportGroup group = ReportGroup.BUILD;
	
	@XStreamOmitField
	private ReportStatsMetaData statsMeta;
	
	@Alias
	@XStreamOmitField
	private String initSql;
	
	/**
	 * Created by the overridable createIdColumn during field initialization, before the
	 * constructor body runs.
	 */
	@XStreamOmitField
	private final DataColumn idColumn = createIdColumn();
	
	@SuppressWarnings("deprecation")
	public ReportMetaData() {
		// The ID column is marked not updatable and registered before any other column, so it sits
		// at index 0.
		idColumn.setUpdatable(false);
		addColumn(idColumn);
	}
	
	/**
	 * Subclasses can override this to change the ID column; the default is a non-nullable,
	 * non-searchable BIGINT column named "ID" of IdType.
	 */
	protected DataColumn createIdColumn() {
		DataColumn column = createDefaultColumn();
		column.setColumnName("ID");
		column.setDataType(new IdType());
		column.setSqlType("BIGINT");
		column.setNullable(false);
		column.setSearchable(false);
		return column;
	}
	
	public ReportMetaData newInstance() {
		// Makes a full copy through Java serialization, so the clone shares no column objects with
		// this instance.
		return (ReportMetaData) SerializationHelper.clone(this);
	}

	public DataColumn getIdColumn() {
		return idColumn;
	}

	public void fromXML(Element element) {
		// Base fields are read first so reportName and initSql are set before the columns are
		// added and the default SQL is built from them.
		super.fromXML(element);
		List<Element> elements = element.elements("column");
		for (Element e:elements) {
			DataColumn column = TypedObjects.createTypedObject(e, 
					DataColumn.class, createDefaultColumn());
			column.fromXML(e);
			addColumn(column);
		}
		
		// A stats element builds the stats metadata from XML, with withDefault true when the
		// attribute is absent. Without that element, only metadata that is not itself a
		// ReportStatsMetaData gets a default stats description.
		Element e = element.element("stats");
		if (e!=null) {
			boolean withDefault = XMLHelper.getBoolean(e, "withDefault", true);
			statsMeta = new ReportStatsMetaData(this, withDefault);
			statsMeta.fromXML(e);
		} else if (!(this instanceof ReportStatsMetaData)) {
			statsMeta = new ReportStatsMetaData(this, true);
		}
		
		// An initSql read from XML wins; otherwise the SQL is derived from the columns just
		// loaded.
		if (Strings.isNullOrEmpty(initSql)) {
			initSql = getDefaultSql();
		}
	}
	
	/**
	 * Example: report R with one indexed, nullable, non-primitive column X of SQL type INT gives
	 * "CREATE TABLE IF NOT EXISTS R ( ID LONG NOT NULL AUTO_INCREMENT PRIMARY KEY\n, X INT);"
	 * followed by "\nCREATE INDEX IF NOT EXISTS IDX_R_X ON R (X);". Primary, enum and indexed
	 * columns each get an index, and primitive or non-nullable columns get NOT NULL.
	 */
	protected String getDefaultSql() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE IF NOT EXISTS %s ( ID LONG NOT NULL AUTO_INCREMENT PRIMARY KEY",
				reportName));
		StringBuffer indexBuffer = new StringBuffer();
		for (DataColumn each:getColumns()) {
			// The fixed header above already declares the ID column, so it is skipped here.
			if (each != idColumn) {
				sb.append("\n, ").append(each.getColumnName()).append(" ").append(each.getSqlType());
				if (each.getDataType().isPrimitiveType() || !each.isNullable()) {
					sb.append(" NOT NULL ");
				}
				if (each.isPrimary() || each.getDataType() instanceof EnumType || each.isIndexed()) {
					indexBuffer.append(String.format("\nCREATE INDEX IF NOT EXISTS IDX_%s_%s ON %s (%s);", 
							reportName, each.getColumnName(), reportName, each.getColumnName()));
				}
			}
		}
		return new StringBuffer().append(sb.toString()).append(");").append(indexBuffer.toString()).toString();
	}
	
	public Element toXML() {
		Element element = super.toXML();
		// Drops the initSql attribute from the element built by the base class, so the XML carries
		// no table SQL.
		element.remove(element.attribute("initSql"));
		for (DataColumn c:dataColumns.values()) {
			element.add(c.toXML());
		}
		if (statsMeta != null) {
		}
		return element;
	}
	
	public String getElementName() {
		return "meta";
	}
	
	public int getColumnsCount() {
		return dataColumns.size();
	}
	
	public static String getFileSuffix() {
		return ".xml";
	}
	
	public String getOutputName() {
		return reportName+getFileSuffix();	
	}
	
	public DataColumn[] getPrimaryColumns() {
		List<DataColumn> result = Lists.newArrayList();
		for (DataColumn each:getColumns()) {
			if (each.isPrimary()) {
				result.add(each);
			}
		}
		return Iterables.toArray(result, DataColumn.class);
	}
	
	public String[] getPrimaryKeys() {
		List<String> list = Lists.newArrayList();
		for (DataColumn each:getColumns()) {
			if (each.isPrimary()) {
				list.add(each.getColumnName());
			}
		}
		return Iterables.toArray(list, String.class);
	}
	
	/**
	 * Reassigns positions 0 to n-1 in the map's iteration order. After a removal the later columns
	 * move down by one; removing A from ID, A, B moves B from 2 to 1.
	 */
	protected synchronized void rebuildIndexes() {
		indexes.clear();
		int i = 0;
		for (String each:dataColumns.keySet()) {
			indexes.put(each, i);
			i++;
		}
	}
	
	public synchronized void removeColumn(DataColumn column) {
		if (hasColumn(column.getColumnName())) {
			dataColumns.remove(column.getColumnName());
			rebuildIndexes();
		}
	}
	
	/**
	 * The column keeps its old position. forcePut is needed because a plain BiMap put rejects a
	 * position already mapped to the old name, while forcePut drops that old entry.
	 */
	public synchronized void renameColumn(String oldName, String newName) {
		if (hasColumn(oldName)) {
			DataColumn column = getColumn(oldName);
			int index = getColumnIndex(oldName);
			column.setColumnName(newName);
			dataColumns.remove(oldName);
			dataColumns.put(newName, column);
			indexes.forcePut(newName.toUpperCase(), index);
		}
	}
	
	/**
	 * A new name gets the next position, equal to the current column count; a name already present
	 * keeps its position and only its column object is replaced.
	 */
	public synchronized void addColumn(DataColumn column) {
		if (!hasColumn(column.getColumnName())) {
			indexes.put(column.getColumnName().toUpperCase(), dataColumns.size());
		}
		dataColumns.put(column.getColumnName(), column);
	}
	
	public DataColumn[] getColumns() {
		return Iterables.toArray(dataColumns.values(), DataColumn.class);
	}
	
	public String[] getColumnNames() {
		List<String> names = Lists.newArrayList();
		for (DataColumn each:getColumns()) {
			names.add(each.getColumnName());
		}
		return Iterables.toArray(names, String.class);
	}

	public DataColumn createDefaultColumn() {
		return new DataColumn();
	}
	
	public DataColumn getColumn(String columnName) {
		Preconditions.checkNotNull(columnName, "Column name must be defined in report "+reportName);
		DataColumn c = dataColumns.get(columnName);
		if (c == null) {
			throw new ColumnNotFoundException(columnName, reportName);			
		}
		return c;
	}
	
	/**
	 * Finds the name through the inverse of the index map, so a position with no mapped name
	 * throws ColumnNotFoundException.
	 */
	public DataColumn getColumn(int index) {
		String columnName = indexes.inverse().get(index);
		if (columnName == null) {
			throw new ColumnNotFoundException(index, reportName);
		} else {
			return dataColumns.get(columnName);
		}
	}
	
	public boolean hasColumn(String columnName) {
		// Null or empty names are reported absent instead of being passed to the map.
		if (Strings.isNullOrEmpty(columnName)) {
			return false;
		} else {
			return dataColumns.containsKey(columnName);
		}
	}
	
	public int getColumnIndex(String columnName) {		
		// Upper-cases the name to match the keys stored by addColumn and renameColumn.
		if (Strings.isNullOrEmpty(columnName) || !indexes.containsKey(columnName.toUpperCase())) {
			throw new ColumnNotFoundException(columnName, reportName);
		} else {
			return indexes.get(columnName.toUpperCase());
		}
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public Map<String, DataColumn> getDataColumns() {
		return dataColumns;
	}

	public void setDataColumns(Map<String, DataColumn> dataColumns) {
		this.dataColumns = dataColumns;
	}
	
	@Override
	public String getType() {
		return "DEFAULT";
	}
	
	/**
	 * Scans in column order; the first exact, case-sensitive match wins, and no match throws.
	 */
	public DataColumn getColumnByDisplayName(String displayName) {
		for (DataColumn each:getColumns()) {
			if (Objects.equal(displayName, each.getDisplayName())) {
				return each;
			}
		}
		throw new ColumnNotFoundException(displayName, reportName);
	}
	
	public List<DataColumn> getSearchableColumns() {
		List<DataColumn> result = Lists.newArrayList();
		for (DataColumn each:getColumns()) {
			if (each.isSearchable()) {
				result.add(each);
			}
		}
		return result;
	}

	public ReportGroup getGroup() {
		return group;
	}

	public void setGroup(ReportGroup group) {
		this.group = group;
	}
	
	public String getVersion() {
		return MigrationHelper.getVersion(getClass());
	}

	public ReportStatsMetaData getStatsMeta() {
		// Creates a stats description with defaults on first use when none was loaded, so callers
		// never receive null.
		if (statsMeta == null) {
			statsMeta = new ReportStatsMetaData(this, true);
		}
		return statsMeta;
	}

	public void setStatsMeta(ReportStatsMetaData statsMeta) {
		this.statsMeta = statsMeta;
	}

	public String getInitSql() {
		return initSql;
	}

	public void setInitSql(String sql) {
		this.initSql = sql;
	}
	
	/**
	 * Builds one combined query selecting COUNT(*) AS TOTALS plus one aggregate per non-ID column,
	 * added last to the list, and a separate query for each enum column. A column's sqlFunc wins
	 * over its type; otherwise percent columns are averaged and other numeric columns summed, and
	 * remaining types are left out. Example: numeric PASSED gives "SUM(PASSED) AS PASSED", and a
	 * column X with sqlFunc MAX gives "MAX(X) AS X".
	 */
	public List<StatsQuery> getStatsQueries() {
		List<StatsQuery> list = Lists.newArrayList();
		List<String> numbers = Lists.newArrayList();
		numbers.add("COUNT(*) AS TOTALS");
		for (DataColumn each:getColumns()) {
			if (each!=idColumn && !each.getDataType().isIdType()) {
				if (!Strings.isNullOrEmpty(each.getSqlFunc())) {
					numbers.add(each.getSqlFunc()+"("+each.getColumnName()+") AS "+each.getColumnName());		
				} else {
					DataType dataType = each.getDataType();
					// Percent is checked before the numeric test so percentages are averaged
					// rather than summed.
					if (dataType instanceof PercentType) {
						numbers.add("AVG("+each.getColumnName()+") AS "+each.getColumnName());		
					} else if (each.getDataType().isNumericType()) {
						numbers.add("SUM("+each.getColumnName()+") AS "+each.getColumnName());
					} else if (each.getDataType() instanceof EnumType) {
						StatsQuery s = new StatsQuery();
						// Kept in its own query, flagged forEnum, selecting the enum column with
						// its count instead of joining the combined aggregate list.
						s.setSelectColumns(new String[]{each.getColumnName(), "COUNT("+each.getColumnName()+")"});
						s.setForEnum(true);
						list.add(s);
					}
				}
			}
		}		
		
		StatsQuery s = new StatsQuery();
		s.setSelectColumns(Iterables.toArray(numbers, String.class));
		list.add(s);
		
		return list;
	}

	/**
	 * Compares only name, group and column count, so two metadata objects whose different columns
	 * number the same are equal; DataRow.equals relies on this.
	 */
	public boolean equals(Object other) {
        if ( !(other instanceof ReportMetaData) ) return false;
        ReportMetaData rhs = (ReportMetaData) other;
        return Objects.equal(this.reportName, rhs.reportName)
            && Objects.equal(this.group, rhs.group)
            && Objects.equal(this.dataColumns.size(), rhs.dataColumns.size());            
    }

    /**
     * Uses the same three parts as equals.
     */
    public int hashCode() {
        return Objects.hashCode(this.reportName, this.group, this.dataColumns.size());
    }

	public String toString() {
		return reportName+" ["+group+"]";
	}
	
	
}
