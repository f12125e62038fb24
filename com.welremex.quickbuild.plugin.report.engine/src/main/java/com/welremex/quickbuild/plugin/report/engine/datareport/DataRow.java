/*
 * Holds one row of a data report as an array of values whose positions follow the column indexes
 * kept by the report's metadata. Reads and writes by name turn the name into a position through
 * that metadata. Every write passes the value through the column's data type cast, and reads fall
 * back to the type's default when a slot is null. The row converts to and from maps, XML elements
 * and beans, and builds comma-joined key strings from chosen columns. The comparator and the stats
 * evaluator in this package read rows through getValue and toMap.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataRow extends AbstractTypedXMLObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Backing array with one slot per column, at the position the metadata reports for it; a null
	 * slot means the value was never set or was set to null after casting.
	 */
	private final Object[] values;
	
	/**
	 * Left out of XStream output, so serialized rows carry only their values.
	 */
	@XStreamOmitField
	private final DataReport report;
	
	public DataRow(DataReport report, Object[] values) {
		// The array is used as given, not copied, so its length must match the column count at
		// construction; a report with ID plus two columns needs exactly three values.
		Validate.isTrue(values.length==report.getColumnsCount(), 
				"The values length should be equal with the report columns length.");
		this.report = report;
		this.values = values;
	}
	
	public DataRow(DataReport report) {
		// Starts with every slot null, so every read returns the column type's default until a
		// value is set.
		this(report, new Object[report.getColumnsCount()]);
	}
	
	public Object getNullableValue(String columnName) {
		// Unknown or empty names throw ColumnNotFoundException from getColumnIndex rather than
		// returning null.
		int index = report.getMeta().getColumnIndex(columnName);
		return values[index];
	}
	
	public Object getNullableValue(int index) {
		// Checks the range itself so an out-of-range index reports the report name instead of
		// raising ArrayIndexOutOfBoundsException.
		if (index>=0 && index<report.getColumnsCount()) {
			return values[index];
		} else {
			throw new ColumnNotFoundException(index, report.getReportName());
		}
	}
	
	/**
	 * Unlike getNullableValue, never hands back a stored null; the column data type's default
	 * takes its place.
	 */
	public Object getValue(String columnName) {
		Object obj = getNullableValue(columnName);
		if (obj==null) {
			return report.getDataType(columnName).getDefaultValue();
		} else {
			return obj;
		}
	}
	
	public Object getValue(int index) {
		Object obj = getNullableValue(index);
		if (obj==null) {
			return report.getDataType(index).getDefaultValue();
		} else {
			return obj;
		}
	}
	
	public void setValue(String columnName, Object value) {
		int index = report.getMeta().getColumnIndex(columnName);
		setValue(index, value);
	}
	
	public void setValue(int index, Object value) {
		if (index>=0 && index<report.getColumnsCount()) {
			DataType dataType = report.getDataType(index);
			// Stores whatever the column's data type returns from typeCast, so a caller may read
			// back a different object than it passed in.
			values[index] = dataType.typeCast(value);
		} else {
			throw new ColumnNotFoundException(index, report.getReportName());
		}
	}
	
	public String getString(String columnName) {
		return getValueAsString(columnName);
	}
	
	public int getInt(String columnName) {
		// The value has already been defaulted by getValue, then it is run through the integer
		// type's cast and unboxed.
		return (Integer)DataTypes.INTEGER.typeCast(getValue(columnName));
	}
	
	public long getLong(String columnName) {
		return (long)DataTypes.LONG.typeCast(getValue(columnName));
		
	}
	
	public boolean getBoolean(String columnName) {
		return (Boolean)DataTypes.BOOLEAN.typeCast(getValue(columnName));	
	}
	
	public double getDouble(String columnName) {
		return (Double)DataTypes.DOUBLE.typeCast(getValue(columnName));
	}
	
	public String getValueAsString(String columnName) {
		return getValueAsString(columnName, "");
	}
	
	/**
	 * A null or empty string from the data type's asString becomes defaultValue, so an empty text
	 * value can't be told apart from a missing one here.
	 */
	public String getValueAsString(String columnName, String defaultValue) {
		Object value = getValue(columnName);
		DataType dataType = report.getDataType(columnName);
		String str = dataType.asString(value);
		if (Strings.isNullOrEmpty(str)) {
			return defaultValue;
		} else {
			return str;
		}
	}

	/**
	 * Unlike the name-based overload, returns the result of asString as is, with no substitution
	 * for null or empty.
	 */
	public String getValueAsString(int index) {
		Object value = getValue(index);
		DataType dataType = report.getDataType(index);
		return dataType.asString(value);
	}
	
	/**
	 * Builds a fresh map keyed by column name. The ID column adds an extra "id" entry, and
	 * collection columns add a NAME__LIST entry holding their string form. Enum values are stored
	 * as their string form rather than as the enum object.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		ReportMetaData meta = report.getMeta();
		for (DataColumn c:meta.getColumns()) {
			if (c == meta.getIdColumn()) {
				map.put("id", getId());
			}
			
			if (c.getDataType().isCollectionType()) {
				map.put(c.getColumnName()+"__LIST", getValueAsString(c.getColumnName()));
			}
			
			Object value = getValue(c.getColumnName());
			if (c.getDataType() instanceof EnumType) {
				value = c.getDataType().asString(value);
			}
			map.put(c.getColumnName(), value);
		}
		return map;
	}
	
	/**
	 * Only columns whose exact name is a key in the map are written; other columns keep their
	 * current values, and a null map leaves the row unchanged.
	 */
	public void fromMap(Map<String, Object> map) {
		if (map == null) return;
		ReportMetaData meta = report.getMeta();
		for (DataColumn each:meta.getColumns()) {
			String key = each.getColumnName();
			if (map.containsKey(key)) {
				setValue(key, map.get(key));
			}
		}
	}
	
	public void fromXML(Element node) {
		ReportMetaData meta = report.getMeta();
		for (DataColumn column:meta.getColumns()) {
			// Each column reads its own value from the node using the report's locale, and every
			// column is written, so a column absent from the node gets whatever readFromNode
			// returns for it.
			Object value = column.getDataType().readFromNode(node, column.getColumnName(), report.getLocale());
			setValue(column.getColumnName(), value);
		}		
	}
	
	public Element toXML() {
		Element element = DocumentHelper.createElement(getElementName());
		Locale locale = report.getLocale();
		for (int i = 0; i < report.getColumnsCount(); i++) {
			// Reads the raw slot rather than getValue, so unset columns are left out of the
			// element instead of being written as defaults.
			Object value = values[i];
			if (value != null) {
				DataColumn c = report.getMeta().getColumn(i);
				c.getDataType().writeToNode(element, c.getColumnName(), value, locale);
			}
		}
		return element;
	}
	
	/**
	 * Returns the backing array itself; writes into it skip the typeCast that setValue performs.
	 */
	public Object[] getValues() {
		return values;
	}

	public Long getId() {
		// Reads the column named "ID" through the ordinary long path, so an unset ID yields the
		// type default.
		return getLong("ID");
	}
	
	public void setId(long id) {
		setValue("ID", id);
	}
	
	public DataReport getReport() {
		return report;
	}
	
	public String getRowKeyString(String[] columnNames) {
		List<DataColumn> columns = Lists.newArrayList();
		for (String each:columnNames) {
			columns.add(report.getColumn(each));
		}
		return getRowKeyString(Iterables.toArray(columns, DataColumn.class));
	}
	
	/**
	 * Joins the string forms of the given columns with commas, in the given order; for a value "a"
	 * followed by a value with an empty string form it yields "a,". Null strings become empty so
	 * no "null" text appears.
	 */
	public String getRowKeyString(DataColumn[] columns) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<columns.length; i++) {
			DataColumn c = columns[i];
			String str = getValueAsString(c.getColumnName());
			if (str == null) {
				str = "";
			}
			sb.append(str);
			if (i+1<columns.length) {
				sb.append(',');
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public String getElementName() {
		return "row";
	}
	
	public String getRowKeyString() {
		// Keys on the columns flagged primary; with no primary columns the result is an empty
		// string.
		DataColumn[] primaries = getReport().getMeta().getPrimaryColumns();
		return getRowKeyString(primaries);	
		
	}
	
	/**
	 * Copies each bean field whose name matches a column, reading it through its property getter.
	 * With ignoreNull set, null properties leave the row's value untouched; otherwise they
	 * overwrite it. Reflection failures are rethrown unchecked.
	 */
	public void fromBean(Object obj, boolean ignoreNull) {
		if (obj == null) return;
		List<Field> fields = BeanUtils.getFields(obj.getClass());
		for (Field each:fields) {
			String name = each.getName();
			if (report.getMeta().hasColumn(name)) {
				try {
					Object value = PropertyUtils.getProperty(obj, name);
					boolean needUpdate = value==null?!ignoreNull:true;
					if (needUpdate) {
						setValue(name, value);
					}
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
	}
	
	public void toBean(Object obj, boolean ignoreNull) {
		if (obj == null) return;
		List<Field> fields = BeanUtils.getFields(obj.getClass());
		for (Field each:fields) {
			String name = each.getName();
			if (report.getMeta().hasColumn(name)) {
				// Uses the raw value, not the type default, so with ignoreNull off an unset column
				// sets the bean property to null.
				Object value = getNullableValue(name);
				boolean b = value==null?!ignoreNull:true;
				try {
					if (b) {
						PropertyUtils.setProperty(obj, name, value);
					}
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
	}
	
    /**
     * Equal only when the ID, every value in the array and the metadata all match; EqualsBuilder
     * compares the arrays element by element.
     */
    public boolean equals(Object other) {
        if ( !(other instanceof DataRow) ) return false;
        DataRow rhs = (DataRow) other;
        return new EqualsBuilder()
            .append(getId(), rhs.getId())
            .append(this.values, rhs.values)
            .append(this.report.getMeta(), rhs.report.getMeta())
            .isEquals();
    }
    
    /**
     * Built from the same three parts as equals, so equal rows hash alike.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getId())
            .append(values)
            .append(report.getMeta())
            .toHashCode();
    }
    
    public String toString() {
    	return dump();
    }
    
    /**
     * Writes one "NAME: value" line per column in column order, printing raw slots, so unset
     * values show as null.
     */
    public String dump() {
    	StringBuffer sb = new StringBuffer();
    	List<DataColumn> columns = report.getColumns();
    	for (int i=0; i<report.getColumnsCount(); i++) {
    		DataColumn c = columns.get(i);
    		sb.append(c.getColumnName()).append(": ").append(values[i]).append("\n");
    	}
    	return sb.toString();
    }
	
	@Override
	public String getType() {
		return "DEFAULT";
	}
}
