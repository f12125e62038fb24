/*
 * Holds a statistics query definition read from an XML element named stats-sql. fromXML lets the
 * superclass read the node first, then takes the select columns from the node's select entries.
 * The type is always DEFAULT, and forEnum defaults to false.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.dom4j.Element;

public class StatsQuery extends AbstractTypedXMLObject {

	private static final long serialVersionUID = 1L;
	private String[] selectColumns;
	
	@Alias
	private boolean forEnum = false;

	public String[] getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(String[] selectColumns) {
		this.selectColumns = selectColumns;
	}

	public boolean isForEnum() {
		return forEnum;
	}

	public void setForEnum(boolean forEnum) {
		this.forEnum = forEnum;
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		// Replaces any select columns set earlier with those found in the node.
		this.selectColumns = XMLHelper.getStringArray(node, "select");

	}

	@Override
	public String getElementName() {
		return "stats-sql";
	}
	
	



}
