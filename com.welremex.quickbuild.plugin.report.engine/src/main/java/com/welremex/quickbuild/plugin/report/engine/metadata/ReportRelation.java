/*
 * Links a parent report to a child report through pairs of columns and converts the link to and
 * from an XML relation element. Parsing resolves report names through the owning ReportMetas, so
 * both reports' metadata must already be loaded when fromXML runs.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.Pair;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ReportRelation extends AbstractTypedXMLObject {

	private static final long serialVersionUID = 1L;
	
	private String parentReportName;
	
	private String childReportName;
	
	/**
	 * Each pair holds the parent column first and the child column second; index i in
	 * getParentColumns and getChildColumns comes from the same pair.
	 */
	private List<Pair<DataColumn, DataColumn>> relatedColumns;
	
	/**
	 * Owner used only to turn report names into metadata during fromXML.
	 */
	private final ReportMetas metas;
	
	public ReportRelation(ReportMetas metaRepository) {
		relatedColumns = new LinkedList<Pair<DataColumn,DataColumn>>();
		metas = metaRepository;
	}

	public String getParentReportName() {
		return parentReportName;
	}

	public void setParentReportName(String parentReportName) {
		this.parentReportName = parentReportName;
	}

	public String getChildReportName() {
		return childReportName;
	}

	public void setChildReportName(String childReportName) {
		this.childReportName = childReportName;
	}

	public List<Pair<DataColumn, DataColumn>> getRelatedColumns() {
		return relatedColumns;
	}
	
	/**
	 * Builds a new array on each call, for example pairs (parent.id, child.pid) and (parent.rev,
	 * child.prev) give [parent.id, parent.rev].
	 */
	public DataColumn[] getParentColumns() {
		DataColumn[] columns = new DataColumn[this.relatedColumns.size()];
		
		for (int i = 0; i < columns.length; i++) {
			columns[i] = relatedColumns.get(i).getFirst();
		}
		return columns;
	}
	
	public DataColumn[] getChildColumns() {
		DataColumn[] columns = new DataColumn[this.relatedColumns.size()];
		
		for (int i = 0; i < columns.length; i++) {
			columns[i] = relatedColumns.get(i).getSecond();
		}
		return columns;
	}

	public void setRelatedColumns(List<Pair<DataColumn, DataColumn>> relatedColumns) {
		this.relatedColumns = relatedColumns;
	}

	@Override
	public void fromXML(Element element) throws ReportException {
		parentReportName = XMLHelper.getString(element, "parent");
		childReportName = XMLHelper.getString(element, "child");
		// Pairs parsed below are appended to the existing list, which is not cleared first.
		List<Element> elements = element.elements("column");
		ReportMetaData parentMeta, childMeta;
		
		parentMeta = metas.getMeta(parentReportName);
		childMeta = metas.getMeta(childReportName);
		
		// With no column children, each primary column of the parent is matched to the child
		// column of the same name; a parent keyed on id and rev yields (parent.id, child.id) and
		// (parent.rev, child.rev).
		if (elements.size() == 0){
			for (DataColumn column: parentMeta.getPrimaryColumns()) {
				Pair<DataColumn, DataColumn> relation = new Pair<DataColumn, DataColumn>();
				relation.setFirst(column);
				relation.setSecond(childMeta.getColumn(column.getColumnName()));
				relatedColumns.add(relation);					
			}
		} else {
			for (Element columnElement: elements) {
				String parentName = XMLHelper.getString(columnElement, "parentColumn");
				String childName = XMLHelper.getString(columnElement, "childColumn");
				
				Pair<DataColumn, DataColumn> relation = new Pair<DataColumn, DataColumn>();
				
				// Both attributes must be non-empty; a bad element throws, leaving the pairs from
				// earlier elements already in the list.
				if (!StringUtils.isEmpty(parentName) && ! StringUtils.isEmpty(childName)) {
					relation.setFirst(parentMeta.getColumn(parentName));
					relation.setSecond(childMeta.getColumn(childName));
					relatedColumns.add(relation);					
				} else {
					throw new MalFormedXMLException("Either attribute 'parentColumn' or attribute 'childColumn' is not defined.");
				}				
			}
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element element = super.toXML();

		element.addAttribute("parent", parentReportName);
		element.addAttribute("child", childReportName);
		
		// Every pair is written as an explicit column element, so a relation read with default
		// primary-key matching is written back with its columns listed.
		for (Pair<DataColumn, DataColumn> pair: relatedColumns) {
			Element columnElement = element.addElement("column");
			
			columnElement.addAttribute("parentColumn", pair.getFirst().getColumnName());
			columnElement.addAttribute("childColumn", pair.getSecond().getColumnName());
		}
		
		return element;
		
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}
	
	public String getElementName() {
		return "relation";
	}
}
