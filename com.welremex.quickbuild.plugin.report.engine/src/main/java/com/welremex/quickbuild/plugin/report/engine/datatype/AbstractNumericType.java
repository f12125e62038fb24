package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.validator.routines.BigDecimalValidator;
import org.dom4j.Element;

/**
 * The base class of all numeric types. Strings are converted to numbers using the 
 * report locale, while xml values are stored in a locale independent form. 
 *
 */
public abstract class AbstractNumericType extends AbstractDataType {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isNumericType() {
		return true;
	}
	
	public boolean isPrimitiveType() {
		return true;
	}
	
	public Object asDbObject(Object original) {
		Object obj = typeCast(original);
		if (obj == null)
			obj = getDefaultValue();
				      
		return obj;
	}

	/**
	 * Read numerical objects from xml. Values are parsed as BigDecimal and then cast 
	 * to this type; "NaN" is read as 0.
	 */
	public Object readFromNode(Element node, String nodeName, Locale locale) {
		String str = XMLHelper.getString(node, nodeName);
		if (Strings.isNullOrEmpty(str))
			return null;
		else if ("NaN".equalsIgnoreCase(str))
			return typeCast(BigDecimal.ZERO);
		
		BigDecimal decimal = new BigDecimal(str);
		return typeCast(decimal);
	}

	/**
	 * Write numerical objects to xml using their toString() representation.
	 */
	public void writeToNode(Element parentNode, String nodeName, Object value, Locale locale) {
		if (value == null)
			return;
		
		String str = value.toString();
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
				element.addCDATA(str);
			}			
		}
	}

	public Number toNumber(Object other) {
		if (other == null)
			return null;
		else if (other instanceof Number)
			return (Number)other;
		else if (other instanceof String) {
			if ("NaN".equalsIgnoreCase((String)other))
				return 0;
			else
				return BigDecimalValidator.getInstance().validate((String)other, ReportHelper.getLocale());
		} else if (other instanceof Boolean)
			return ((Boolean)other).booleanValue() ? 1 : 0;
		else
			throw new TypeCastException(other, this);
	}

}
