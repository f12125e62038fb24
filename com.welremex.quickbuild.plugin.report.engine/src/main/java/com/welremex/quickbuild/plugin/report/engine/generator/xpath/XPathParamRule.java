/*
 * Evaluates one XPath against the generator context's current element and stores the parsed result
 * as a named entry in the context's parameter map instead of in a report row. doExecute reads the
 * value expression, pattern and parent path inherited from XPathRule and converts text with
 * dataType, or with itemType for each element of a collection. fromXML must run, or both type
 * setters must be called, before doExecute or toXML, since both dereference dataType and itemType.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.xpath;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.ListType;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class XPathParamRule extends XPathRule {

	private static final long serialVersionUID = 1L;
	private String paramName;
	private DataType dataType;
	private DataType itemType;
	
	public XPathParamRule(ReportCategory category) {
		super(category);
	}

	@Override
	public void doExecute() {
		GeneratorContext context = getContext();
		Element e = context.getCurrentElement();
		// Without a current element there is nothing to evaluate, so the parameter map is left
		// untouched.
		if (e == null) {
			return;
		}
		String xpath = getValueExpression();
		
		// The map is created lazily and stored back on the context so that later rules and later
		// parameter rules share the same map.
		Map<String, Object> params = context.getParams();
		if (params == null) {
			params = new HashMap<String, Object>();
			context.setParams(params);
		}
		if (dataType.isCollectionType()) {
			// An empty list is stored first, so the parameter exists as an empty list even when
			// the XPath yields no text or no node matches.
			List<Object> values = Lists.newArrayList();
			params.put(paramName, values);
			if (StringUtils.isEmpty(getParentPath())) {
				String str = e.valueOf(xpath);
				if (StringUtils.isEmpty(str)) {
					return;
				}
				// Without a parent path the whole string is parsed as one list of itemType values
				// using the pattern; a non-null result replaces the empty list.
				values = new ListType(itemType).fromString(str, getPattern(), null, context.getLocale());
				if (values != null) {
					params.put(paramName, values);
				}
			} else {
				// With a parent path the value expression is evaluated relative to each selected
				// node, giving one list item per node whose text is non-empty.
				List<Node> list = e.selectNodes(getParentPath());
				for (Node node : list) {
					String str = node.valueOf(xpath);
					if (StringUtils.isEmpty(str)) {
						continue;
					}
					str = str.trim();
					// Items are parsed without the pattern, which only applies to the
					// single-string cases.
					Object obj = itemType.fromString(str, null, context.getLocale());
					if (obj != null) {
						values.add(obj);
					}
				}				
			}
		} else {
			String str = e.valueOf(xpath);
			// Scalar parameters are stored whatever fromString returns, so an unparseable or empty
			// value still overwrites any earlier entry of the same name.
			Object value = dataType.fromString(str, getPattern(), context.getLocale());
			params.put(paramName, value);
		}		
	}
	
	@Override
	public void fromXML(Element node) throws ReportException {
		super.fromXML(node);
		paramName = XMLHelper.getString(node, "name");
		String tmp = XMLHelper.getString(node, "dataType");
		// Missing or empty type attributes fall back to STRING, so the fields are non-null after
		// fromXML.
		if (!StringUtils.isEmpty(tmp)) {
			dataType = DataTypes.getDataType(tmp);
		} else {
			dataType = DataTypes.STRING;
		}
		tmp = XMLHelper.getString(node, "itemType");
		if (!StringUtils.isEmpty(tmp)) {
			itemType = DataTypes.getDataType(tmp);
		} else {
			itemType = DataTypes.STRING;
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element node = super.toXML();
		node.addAttribute("name", paramName);
		node.addAttribute("dataType", dataType.getType());
		node.addAttribute("itemType", itemType.getType());
		return node;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public DataType getItemType() {
		return itemType;
	}

	public void setItemType(DataType itemType) {
		this.itemType = itemType;
	}
	
	@Override
	public String toString() {
		return "Param Rule: [" + paramName + ", " + getValueExpression() + "]";
	}
}
