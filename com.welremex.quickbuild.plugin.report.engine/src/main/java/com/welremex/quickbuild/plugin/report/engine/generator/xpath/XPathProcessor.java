/*
 * Turns one XML resource into rows of the destination report. processResource reads a dom4j
 * Document, first runs the param rules against the root element to fill a fresh parameter map,
 * then selects the row elements with rootXPath and, for each one, adds a row and runs every
 * ordinary rule with that element as the context's current element. Because the parameters are
 * built before any row is processed, ordinary rules can read them through the shared
 * GeneratorContext. fromXML and toXML keep the param rules as child "param" elements next to
 * whatever the superclass serialises.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.xpath;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class XPathProcessor extends AbstractProcessor {

	private static final long serialVersionUID = 1L;

	private String rootXPath;
	
	/**
	 * Rules run once per document against the root element, before any row is created.
	 */
	private List<AbstractRule> paramRules = new ArrayList<AbstractRule>();

	public XPathProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected XMLResourceReader createDefaultReader() {
		return new XMLResourceReader();
	}

	@Override
	protected AbstractRule createDefaultRule() {
		return new XPathRule(category);
	}
	
	@Override
	protected void processResource(GeneratorResource fileResource) {
		@SuppressWarnings("unchecked")
		ResourceReader<Document> reader = (ResourceReader<Document>)createReader();
		// With no reader there is nothing to process, and the context is left unchanged.
		if (reader == null) return;
		
		GeneratorContext context = getContext();
		// The resource is set before reading so that rules run during this call can see which
		// resource they are working on.
		context.setResource(fileResource);
		
		try {
			if (getLogger().isDebugEnabled())
				getLogger().debug("Start opening original document");
			Document srcDoc = reader.read();
			if (srcDoc == null) {
				// Returning here still runs the finally block, so the reader is closed even when
				// the document is empty.
				return;
			}
			
			if (getParamRules().size() > 0) {
				Element rootElement = srcDoc.getRootElement();
				// A new map per resource keeps parameters from one document from leaking into the
				// next.
				Map<String, Object> params = new HashMap<String, Object>();
				context.setParams(params);
				context.setCurrentElement(rootElement);
				for (AbstractRule rule : getParamRules()) {
					executeRule(rule);
				}
			}
			if (getLogger().isDebugEnabled()) 
				getLogger().debug("End opening original document");
			
			List<Element> lst = null;
			// An empty root path or "/" both mean a single row built from the root element; any
			// other path yields one row per matched node, for example "//test" gives one row per
			// test element. The cast assumes the path selects elements.
			if (!"/".equals(getRootXPath()) && !StringUtils.isEmpty(getRootXPath())) {
				lst = (List<Element>) (List<?>) srcDoc.selectNodes(getRootXPath());
			} else {
				lst = Arrays.asList(srcDoc.getRootElement());
			}
			DataReport destReport = context.getDestReport();
			
			for(Element node: lst) {
				context.setCurrentElement(node);
	            // Source and destination row are the same new row, so rules that read back earlier
	            // columns see values written by rules that ran before them for this element.
	            DataRow row = destReport.addRow();
				context.setSourceRow(row);
				context.setDestRow(row);
				processCurrentElement();
			}
			
			if (getLogger().isDebugEnabled()) 
				getLogger().debug("Finished processing nodes");
	
		} finally {
			// Closing in finally releases the reader even if a rule throws.
			reader.close();
		} 
	}
	
	protected void processCurrentElement() {
		// Rules run in list order for each element.
		for (AbstractRule rule : getRules()) {
			executeRule(rule);
		}
	}

	@Override
	public String getType() {
		return "XPATH";
	}

	public String getRootXPath() {
		return rootXPath;
	}

	public void setRootXPath(String rootXPath) {
		this.rootXPath = rootXPath;
	}
	
	public List<AbstractRule> getParamRules() {
		return paramRules;
	}

	public void setParamRules(List<AbstractRule> paramRules) {
		this.paramRules = paramRules;
	}

	@Override
	public void fromXML(Element node) throws ReportException {
		super.fromXML(node);
		rootXPath = XMLHelper.getString(node, "root");
		List<Element> lst = (List<Element>) (List<?>) node.selectNodes("./param");
		// Clearing first keeps repeated fromXML calls from accumulating param rules.
		paramRules.clear();
		for(Element e: lst) {
			// Every "param" child becomes an XPathParamRule, whatever type the element declares.
			AbstractRule rule = new XPathParamRule(category);
			rule.fromXML(e);
			paramRules.add(rule);
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element node = super.toXML();
		node.addAttribute("root", rootXPath);
		for (AbstractRule rule : paramRules) {
			Element ruleNode = rule.toXML();
			// Renaming the serialised rule to "param" is what lets fromXML find it again with
			// "./param".
			ruleNode.setName("param");
			node.add(ruleNode);
		}

		return node;
	}

}
