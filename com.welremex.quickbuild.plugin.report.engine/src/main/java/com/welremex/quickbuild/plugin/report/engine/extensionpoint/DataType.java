/*
 * Contract for a value type: it parses and formats values as strings with optional pattern and
 * locale, casts objects, converts values to database form and reads them from a ResultSet column,
 * compares them, and reads or writes them on XML element attributes. Its own settings round-trip
 * through fromXML and toXML on a given element, and newInstance yields another instance.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Locale;

import org.dom4j.Element;

public interface DataType extends TypedObject, Serializable {
	public Object fromString(String src);

	public Object fromString(String src, String pattern);

	public Object fromString(String src, String pattern, Locale locale);

	public String asString(Object object);

	public String asString(Object object, String pattern);

	public String asString(Object object, String pattern, Locale locale);

	public Object typeCast(Object o);

	public Object getDefaultValue();

	public String getDefaultPattern();

	public Class<?> getReturnedClass();

	public String getSqlType();

	public Object asDbObject(Object object);

	public Object fromDbObject(ResultSet resultSet, String col);

	public boolean isEqual(Object x, Object y);

	public int compare(Object o1, Object o2);

	public boolean isPrimitiveType();

	public boolean isNumericType();

	public boolean isCollectionType();

	public boolean isIdType();

	public DataType newInstance();

	public void fromXML(Element datatypeElement);

	public void toXML(Element dataTypeElement);

	public NodeType getNodeType();

	public Object readFromNode(Element node, String attribute, Locale locale);

	public void writeToNode(Element node, String attribute, Object value,
			Locale locale);
}
