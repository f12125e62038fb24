/*
 * Fills one column of the context's destination row from the current XML element. The column's
 * data type picks between a scalar path, which parses the trimmed XPath text, and a collection
 * path, which either parses one string as a whole list or, when a parent path ("select") is set,
 * gathers one item per selected node, by XPath text or by evaluating a script expression with that
 * node bound. Collected items are appended to the list already in the row, so several rules or
 * elements can add to the same collection column. fromXML supplies a default value expression
 * built from the column name.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.xpath;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.AbstractCollectionType;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class XPathRule extends AbstractRule {

	private static final long serialVersionUID = 1L;
	private String pattern;
	private String parentPath;
	private String expression;

	public XPathRule(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow dest = context.getDestRow();

		Element e = context.getCurrentElement();
		
		// The type comes from the report's column definition, so the rule needs a column name that
		// exists in the destination report.
		DataType dataType = dest.getReport().getDataType(getColumnName());
		String xpath = getValueExpression();
		if (dataType.isCollectionType()) {
			List values = new ArrayList();
	        DataColumn col = dest.getReport().getColumn(getColumnName());
			// Without a parent path the XPath result is one string that the collection type parses
			// as a whole, using the pattern.
			if (StringUtils.isEmpty(parentPath)) {
				String str = e.valueOf(xpath);
				if (StringUtils.isEmpty(str)) {
					return;
				}
				values = (List)dataType.fromString(str, pattern, context.getLocale());			
			} else {
				List<Node> list = e.selectNodes(parentPath);
				ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
				// Per-node items are converted with the collection column's item type rather than
				// the collection type itself.
				DataType itemType = ((AbstractCollectionType)col.getDataType()).getItemType();
				for (Node node : list) {
					// When a script expression is set it takes precedence over the XPath: the
					// script receives "value" (the item type's default value) and "node", and any
					// non-null result becomes an item.
					if (!StringUtils.isEmpty(expression)) {
						Map<String, Object> vars = new HashMap<String, Object>();
						Object value = itemType.getDefaultValue();
						vars.put("value", value);
						vars.put("node", node);
			
						Object obj = em.evaluate(expression, vars);
						if (obj != null) {
							values.add(obj);
						}
						
					} else {
						// Otherwise the value expression is evaluated relative to each selected
						// node; empty text is skipped and the rest is trimmed and parsed without
						// the pattern.
						String str = node.valueOf(xpath);
						if (StringUtils.isEmpty(str)) {
							continue;
						}
						str = str.trim();
						Object obj = itemType.fromString(str, null, context.getLocale());
						if (obj != null) {
							values.add(obj);
						}
					}
				}				
			}
			// Nothing collected means the row's existing value is left as it was.
			if (values.size() == 0) return;
			List value = (List)dest.getValue(getColumnName());
			// Appending rather than replacing lets values from several rules or elements
			// accumulate; this relies on the row already holding a list for the column.
			value.addAll(values);
			dest.setValue(getColumnName(), value);
		} else {
			String str = e.valueOf(getValueExpression());
            // Text is trimmed before parsing, so surrounding whitespace in the XML never reaches
            // fromString.
            if (str != null) {
                str = str.trim();
            }
			Object obj = dataType.fromString(str, pattern, context.getLocale());
			dest.setValue(getColumnName(), obj);
		}
		
	}
		
	@Override
	public String getType() {
		return "XPATH";
	}
	
	@Override
	public void fromXML(Element node) throws ReportException {
		super.fromXML(node);
		parentPath = XMLHelper.getString(node, "select");
		pattern = XMLHelper.getString(node, "pattern");
		// An empty value expression defaults to the attribute named after the column, for example
		// column "status" reads "./@status" from the current element.
		if (StringUtils.isEmpty(getValueExpression())) {
			setValueExpression("./@" + getColumnName()); 
		}
		expression = XMLHelper.getString(node, "expression");
	}

	@Override
	public Element toXML() throws ReportException {
		Element node = super.toXML();

		node.addAttribute("select", parentPath);
		node.addAttribute("pattern", pattern);
		node.addAttribute("expression", expression);
		
		return node;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
}
