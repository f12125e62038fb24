/*
 * An XML-mapped object with element name search-option and fixed type DEFAULT; it holds one
 * columns string, which the no-argument constructor leaves null until set.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;

public class ContainsOption extends AbstractTypedXMLObject {
	
	private static final long serialVersionUID = 1L;
	
	public ContainsOption() {}
	
	public ContainsOption(String columns) {
		this.columns = columns;
	}
	
	/**
	 * The Alias annotation maps this field under the name from rather than its field name.
	 */
	@Alias(name="from")
	private String columns;

	@Override
	public String getType() {
		return "DEFAULT";		
	}

	@Override
	public String getElementName() {
		return "search-option";
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

}
