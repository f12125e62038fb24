/*
 * Stores text under the type name BLOB and writes it as CDATA by default. Reading accepts two
 * forms: an attribute, where each ESCAPE_LF marker is turned back into a newline, or element text,
 * where an escaped CDATA end marker "]]&gt;" is restored to "]]>".
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class BlobType extends StringType {

	private static final long serialVersionUID = 1L;
	
	public static final String ESCAPE_LF = "&#qbcr;"; 
	
	public BlobType() {
		nodeType = NodeType.CDATA;
	}

	/**
	 * Return type name of this data type.
	 */
	public String getType() {
		return "BLOB";
	}
	
	public Object asDbObject(Object original) {
		return typeCast(original);
	}
	
	public Object readFromNode(Element parentNode, String nodeName, Locale locale) {
		String str = null;
		// The attribute form wins when both exist. If neither the attribute nor the element is
		// present, str stays null and null is returned.
		if (parentNode.attribute(nodeName) != null) {
			str = parentNode.attributeValue(nodeName);
			str = StringUtils.replace(str, ESCAPE_LF, "\n");
		}
		else {
			Element e = parentNode.element(nodeName);
			if (e != null)
				str = e.getText();
			if (!StringUtils.isEmpty(str)) {
				str = StringUtils.replace(str, "]]&gt;", "]]>");
			}
		}
		return str;
	}


}
