package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.wicket.util.lang.Objects;
import org.dom4j.Element;

/**
 * Base class for all collection types. 
 * All values of these types should be subclasses of Collection.
 *
 */
public abstract class AbstractCollectionType extends AbstractDataType {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Item type of this collection type.
	 */
	protected DataType itemType;
	
	/**
	 * Delimiter of elements in this collection. Default value is a comma.
	 */
	protected char delimiter = ',';
	
	/**
	 * Format a collection value using the given collection pattern and item pattern.
	 */
	public abstract String asString(Object value, String pattern, String itemPattern, Locale locale);

	/**
	 * Parse a collection value using the given collection pattern and item pattern.
	 */
	public abstract Object fromString(String str, String pattern, String itemPattern, Locale locale);
	
	/**
	 * Default constructor, using a string item type.
	 */
	public AbstractCollectionType() {
		itemType = new StringType();
		nodeType = NodeType.ELEMENT;
	}
	
	/**
	 * Constructor that will set item type.
	 * 
	 * @param itemType
	 * 			item type of the new collection type.
	 */
	public AbstractCollectionType(DataType itemType) {
		this.itemType = itemType;
		
		if (itemType.getNodeType() == NodeType.CDATA) 
			nodeType = NodeType.CDATA;
		else 
			nodeType = NodeType.ELEMENT;					
	}
	
	/**
	 * Read collection value from xml file. Collection is encoded as a delimited string.
	 */
	public Object readFromNode(Element node, String nodeName, Locale locale) {
		String str = XMLHelper.getString(node, nodeName);
		return fromString(str, getReadFormat(), ((AbstractDataType)itemType).getReadFormat(), locale);
	}

	/**
	 * Write collection value to xml file. Collection is encoded as a delimited string.
	 */
	public void writeToNode(Element parentNode, String nodeName, Object value, Locale locale) {
		String str = asString(value, getWriteFormat(), ((AbstractDataType)itemType).getWriteFormat(), locale);
		if (!Strings.isNullOrEmpty(str)) {
			switch(nodeType) {
			case ATTRIBUTE:
				parentNode.addAttribute(nodeName, str);
				break;
			case ELEMENT:
				Element element = parentNode.addElement(nodeName);				
				element.setText(str);
				break;
			case CDATA:
				element = parentNode.addElement(nodeName);	
				int pos;
				while ((pos = str.indexOf("]]>")) >= 0) {
					element.addCDATA(str.substring(0, pos + 2));
					str = str.substring(pos + 2);
				}
				element.addCDATA(str);
			}			
		}
	}

	/**
	 * Parse this collection type from an XML element.
	 */
	public void fromXML(Element node) {
		super.fromXML(node);
		
		String s = XMLHelper.getString(node, "delimiter");
		if (!Strings.isNullOrEmpty(s))
			delimiter = s.charAt(0);
		
		Element e = node.element("itemType");
		if (e != null)
			itemType = createItemType(e, XMLHelper.getString(e, "itemType") != null ? "itemType" : "dataType");
		else
			itemType = createItemType(node, "itemType");
		
		if (itemType.getNodeType() == NodeType.CDATA) 
			nodeType = NodeType.CDATA;
		else 
			nodeType = NodeType.ELEMENT;
	}
	
	private DataType createItemType(Element node, String typeKey) {
		String type = XMLHelper.getString(node, typeKey);
		String className = XMLHelper.getString(node, "itemTypeClass");
		
		DataType dataType = null;
		if (!Strings.isNullOrEmpty(className)) 
			dataType = TypedObjects.instantiateClass(className, DataType.class);
		else if (!Strings.isNullOrEmpty(type)) 
			dataType = DataTypes.createDataType(type);
		else
			dataType = new StringType();
		
		dataType.fromXML(node);

		return dataType;
	}

	/**
	 * Compare two collections item by item using the item type. The first collection that has 
	 * an item value larger than the corresponding item in the other collection will be considered 
	 * larger. If all shared positions are equal, the longer collection is larger.   
	 */
	public int compare(Object x, Object y) {
		if (x == y || (x == null && y == null))
			return 0;
		else if (x == null)
			return -1;
		else if (y == null)
			return 1;
		
		Collection c1 = (Collection)x;
		Collection c2 = (Collection)y;
		Iterator it1 = c1.iterator();
		Iterator it2 = c2.iterator();
		while (it1.hasNext() && it2.hasNext()) {
			Object value1 = it1.next();
			Object value2 = it2.next();
			int i = itemType.compare(value1, value2);
			if (i != 0)
				return i;
		}
		
		if (it1.hasNext())
			return 1;
		else if (it2.hasNext())
			return -1;
		else
			return 0;
	}

	/**
	 * Write out this collection type to XML, including its item type.
	 */
	public void toXML(Element parent) {
		super.toXML(parent);
		
		Element e = parent.addElement("itemType");
		itemType.toXML(e);
	}
	
	/**
	 * Parse a collection value from a delimited string.
	 */
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(pattern))
			return fromString(str, null, null, locale);
		else
			return fromString(str, pattern, itemType.getDefaultPattern(), locale);
	}

	/**
	 * Store this collection value to a delimited string.
	 */
	public String asString(Object value, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(pattern))
			return asString(value, null, null, locale);
		else
			return asString(value, pattern, itemType.getDefaultPattern(), locale);
	}

	/**
	 * All subclasses of this type are assumed to be collection type.
	 */
	public boolean isCollectionType() {
		return true;
	}
	
	/**
	 * @return
	 * 		VARCHAR.
	 */
	public String getSqlType() {
		return "VARCHAR";
	}
	
	/**
	 * Store collection as a string in db.
	 */
	public Object asDbObject(Object original) {
		Collection c = (Collection)typeCast(original);
		if (c != null && !c.isEmpty())
			return asString(c, null);
		else
			return null;
	}

	/**
	 * Retrieve collection from a delimited string.
	 */
	public Object fromDbObject(ResultSet rs, String colDef) {
		try {
			String str = rs.getString(colDef);
			return fromString(str, null);
		} catch (SQLException e) {
			throw new DatabaseException("Retrieve column " + colDef + " with data type " + this + " failed.", e);
		}
	}

	/**
	 * @return
	 * 		Item type.
	 */
	public DataType getItemType() {
		return itemType;
	}

	/**
	 * @param itemType
	 * 		The new item type. 
	 */
	public void setItemType(DataType itemType) {
		this.itemType = itemType;
	}
	
	/**
	 * Two collection types are equal if and only if they are of the same type and their
	 * item types are equal.
	 */
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		
		AbstractCollectionType rhs = (AbstractCollectionType) other;
		return itemType.equals(rhs.itemType);
	}

	/**
	 * Hashcode calculated from type name and item type.
	 */
	public int hashCode() {
		return Objects.hashCode(new Object[]{getType(), itemType.getType()});
	}

}
