package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.report.engine.util.ClassUtils;

import java.util.Locale;

import org.apache.commons.collections.comparators.ComparableComparator;
import org.dom4j.Element;

/**
 * Provides some default implementations of {@link DataType}. 
 *
 */
public abstract class AbstractDataType implements DataType {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Node type of this data type, used by xml serialization only.
	 */
	protected NodeType nodeType = NodeType.ATTRIBUTE;
	
	protected AbstractDataType() {
	}
	
	protected AbstractDataType(NodeType nodeType) {
		this.nodeType = nodeType;
	}
	
	public static final String XML_FORMAT = "XML";
	
	public static final String CSV_FORMAT = "CSV";
	
	/**
	 * Convert a string to a legal value of this type using the default pattern of this type.
	 */
	public Object fromString(String s) {
		return fromString(s, getDefaultPattern());
	}
	
	/**
	 * Convert a string to a legal value of this type using the report locale.
	 */
	public Object fromString(String s, String pattern) {
		return fromString(s, pattern, ReportHelper.getLocale());
	}

	public String asString(Object value) {
		return asString(value, getDefaultPattern());
	}
	
	public String asString(Object value, String pattern) {
		return asString(value, pattern, ReportHelper.getLocale());
	}

	/**
	 * Default value of a data type is null.
	 */
	public Object getDefaultValue() {
		return null;
	}
	
	/**
	 * Two values are equal if they are the same or their type-cast values are equal.
	 */
	public boolean isEqual(Object x, Object y) {
		if (x == y)	
			return true;
		else if (x == null || y == null)
			return false;
		else {
			Object value1 = typeCast(x);
			Object value2 = typeCast(y);
			return Objects.equal(value1, value2);
		}
	}
	
	public int compare(Object x, Object y) {
		if (x == null && y == null)
			return 0;
		else if (x == null)
			return -1;
		else if (y == null)
			return 1;
		else 
			return ComparableComparator.getInstance().compare(x, y);
	}

	public boolean isNumericType() {
		return false;
	}

	public boolean isCollectionType() {
		return false;
	}

	public boolean isIdType() {
		return false;
	}

	public boolean isPrimitiveType() {
		return false;
	}

	/**
	 * Create a clone of this data type.
	 */
	public DataType newInstance() {
		AbstractDataType instance = (AbstractDataType) ClassUtils.instantiateClass(getClass(), new Object[0]);
		instance.nodeType = nodeType;
		return instance;
	}

	/**
	 * Parse this data type from xml, reading the optional attribute "nodeType".
	 * Subclass should override this method to parse more specific information of related 
	 * data type.
	 */
	public void fromXML(Element node) {
		String t = XMLHelper.getString(node, "nodeType");
		if (!Strings.isNullOrEmpty(t))
			nodeType = NodeType.valueOf(t.toUpperCase());
	}

	/**
	 * Write out data type to xml. This method could serve as a template method, and intended to 
	 * be reused by subclass. In that case, first call super.toXML() and then write out more specific  
	 * data type information. 
	 */
	public void toXML(Element node) {
		// Add attribute dataType so that we could find proper data type to parse the value.
		node.addAttribute("dataType", getType());
		if (nodeType != NodeType.ATTRIBUTE)
			node.addAttribute("nodeType", nodeType.name());
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * Read pattern for parsing object from text node or cdata.
	 * 
	 * @return
	 * 		Returning null means default pattern will be used.
	 */
	protected String getReadFormat() {
		return null;
	}

	/**
	 * Write pattern for formatting object to text node or cdata.
	 * 
	 * @return
	 * 		Returning null means default pattern will be used. 
	 */
	protected String getWriteFormat() {
		return null;
	}
	
	public Object readFromNode(Element node, String nodeName, Locale locale) {
		String str = XMLHelper.getString(node, nodeName);
		
		return fromString(str, getReadFormat(), locale);
	}

	public void writeToNode(Element parentNode, String nodeName, Object value, Locale locale) {
		String str = asString(value, getWriteFormat(), locale);
		if (!Strings.isNullOrEmpty(str)) {
			Element element;
			switch(nodeType) {
			case ATTRIBUTE:
				parentNode.addAttribute(nodeName, str);
				break;
			case ELEMENT:
				element = parentNode.addElement(nodeName);				
				element.setText(str);
				break;
			case CDATA:
				element = parentNode.addElement(nodeName);
				str = escapeCDATA(str);
				element.addCDATA(str);
			}			
		}
	}
	
	
	private String escapeCDATA(String str) {
		/*
		 * Split the CDATA end token so that the text can be embedded in a CDATA section.
		 */
		return str.replaceAll("]]>", "]]]]><![CDATA[>");
	}

	public boolean equals(Object other) {
		if (this == other)
			return true;
		
		if (other == null || !(other instanceof DataType))
			return false;
		
		DataType rhs = (DataType) other;
		return getType().equalsIgnoreCase(rhs.getType());
	}

	public int hashCode() {
		return Objects.hashCode(new Object[]{getType()});
	}
	
	public String toString() {
		return getType();
	}
}
