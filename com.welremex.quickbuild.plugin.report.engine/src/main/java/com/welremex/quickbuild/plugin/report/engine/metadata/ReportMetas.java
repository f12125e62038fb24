/*
 * Holds a category's report metadata keyed by report name, plus a list of parent and child
 * relations between those reports, and reads and writes both as XML. fromXML builds each meta and
 * relation through the create factory methods, picking the class from the element's type
 * attribute. Each relation receives this object so it can look up metas by name while parsing. The
 * lookup methods scan the relation list and match report names ignoring case, and toXML writes the
 * metas and then the relations under the element produced by the superclass.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ReportMetas extends AbstractCategoryItem {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by the report name that getReportName returns; the backing map handed to
	 * CaseInsensitiveMap.create is a LinkedHashMap.
	 */
	private Map<String, ReportMetaData> metas;
	
	/**
	 * Relations in the order they were added; every lookup below returns its matches in this
	 * order.
	 */
	private List<ReportRelation> relations;
	
	public ReportMetas(ReportCategory category) {
		super(category);
		
		metas = CaseInsensitiveMap.create(new LinkedHashMap<String, ReportMetaData>());
		relations = new ArrayList<ReportRelation>();
	}

	public ReportMetaData getMeta(String reportName) {
		// A null or empty name returns null without querying the map.
		if (Strings.isNullOrEmpty(reportName))
			return null;
		return metas.get(reportName);
	}
	
	/**
	 * Returns the first relation whose parent and child names both match, ignoring case, or null
	 * when none does; a later duplicate is never reached.
	 */
	public ReportRelation getRelation(String parentName, String childName) {
		for (ReportRelation relation: relations) {
			if (relation.getParentReportName().equalsIgnoreCase(parentName) 
					&& relation.getChildReportName().equalsIgnoreCase(childName)) {
				return relation;
			}
		}
		return null;
	}
	
	/**
	 * Collects relations in which the report is on either side; a relation from a report to itself
	 * is added once, because the two tests are joined by or.
	 */
	public ReportRelation[] getRelationsOf(String reportName) {
		List<ReportRelation> result = new ArrayList<ReportRelation>();
		for (ReportRelation relation: relations) {
			if (relation.getParentReportName().equalsIgnoreCase(reportName) 
					|| relation.getChildReportName().equalsIgnoreCase(reportName)) {
				result.add(relation);
			}
		}
		
		return result.toArray(new ReportRelation[result.size()]);
	}
	
	/**
	 * Relations in which the given report is the child, which are the links to its parents.
	 */
	public ReportRelation[] getParentRelations(String reportName) {
		List<ReportRelation> result = new ArrayList<ReportRelation>();
		
		for (ReportRelation relation: relations) {
			if (relation.getChildReportName().equalsIgnoreCase(reportName)) {
				result.add(relation);
			}
		}
		
		return result.toArray(new ReportRelation[result.size()]);
	}
	
	public ReportRelation[] getChildRelations(String reportName) {
		List<ReportRelation> result = new ArrayList<ReportRelation>();
		
		for (ReportRelation relation: relations) {
			if (relation.getParentReportName().equalsIgnoreCase(reportName)) {
				result.add(relation);
			}
		}
		
		return result.toArray(new ReportRelation[result.size()]);
	}
	
	public String[] getParentReportNames(String reportName) {
		// The HashSet drops repeats when several relations share a parent, so the array order is
		// unspecified; it compares names exactly, so "Build" and "build" both appear.
		Set<String> names = new HashSet<String>();
		ReportRelation[] reportRelations = getParentRelations(reportName);
		
		for (ReportRelation relation: reportRelations) {
			names.add(relation.getParentReportName());
		}
		
		return names.toArray(new String[names.size()]);
	}
	
	public String[] getChildReportNames(String reportName) {
		Set<String> names = new HashSet<String>();
		ReportRelation[] reportRelations = getChildRelations(reportName);
		
		for (ReportRelation relation: reportRelations) {
			names.add(relation.getChildReportName());
		}
		
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * Keyed by the meta's own report name; an existing entry under that key is replaced.
	 */
	public void addMeta(ReportMetaData meta) {
		metas.put(meta.getReportName(), meta);
	}
	
	/**
	 * Only the meta entry is removed; relations live in a separate list and are left as they are.
	 */
	public void removeMeta(String reportName) {
		metas.remove(reportName);
	}
	
	public String getType() {
		return "DEFAULT";
	}
	
	public void fromXML(Element node) throws ReportException {
		ReportMetaData meta;
		ReportRelation relation;
		
		// Metas are parsed before relations because each ReportRelation.fromXML looks up its
		// parent and child metas through getMeta; with the loops swapped those lookups would
		// return null.
		List<Element> nodes = (List<Element>) (List<?>) node.selectNodes("./meta");
		
		for (Element element: nodes) {
			// An empty type attribute makes createReportMetaData build the base class.
			String typeName = XMLHelper.getString(element, "type");
			meta = createReportMetaData(typeName);
			meta.fromXML(element);
			// A later meta with the same report name replaces the earlier one.
			metas.put(meta.getReportName(), meta);
		}
		
		nodes = (List<Element>) (List<?>) node.selectNodes("./relation");
		
		for (Element element: nodes) {
			String typeName = XMLHelper.getString(element, "type");
			relation = createReportRelation(typeName);
			relation.fromXML(element);
			// Relations are appended to the existing list, so a second fromXML call keeps the
			// relations from the first.
			relations.add(relation);
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element element = super.toXML();
		
		// Metas are written before relations, the same order in which fromXML reads them back.
		for (ReportMetaData meta: getReportMetas()) {
			element.add(meta.toXML());
		}
		
		for (ReportRelation relation: relations) {
			element.add(relation.toXML());
		}
		
		return element;
	}

	public ReportMetaData[] getReportMetas() {
		Collection<ReportMetaData>collection = metas.values();
		
		return collection.toArray(new ReportMetaData[collection.size()]);
	}
	
	public ReportMetaData[] getReportMetas(ReportGroup catalog) {
		List<ReportMetaData> result = new ArrayList<ReportMetaData>();
		
		for (ReportMetaData meta: getReportMetas()) {
			// Compares the group by reference, so only metas holding this very ReportGroup
			// instance match.
			if (meta.getGroup() == catalog)
				result.add(meta);
		}
		
		return result.toArray(new ReportMetaData[result.size()]);
	}
	
	/**
	 * A null or empty type gives a plain ReportMetaData; otherwise TypedObjects builds an instance
	 * for the named type as a ReportMetaData.
	 */
	protected ReportMetaData createReportMetaData(String type) {
        if (StringUtils.isEmpty(type)) {
        	return new ReportMetaData();
        }
        return TypedObjects.createTypedObject(type, ReportMetaData.class);
    }
	
	/**
	 * Makes the same choice as createReportMetaData and passes this object on, so the relation can
	 * resolve report names.
	 */
	protected ReportRelation createReportRelation(String type) {
        if (StringUtils.isEmpty(type)) {
        	return new ReportRelation(this);
        }
        return TypedObjects.createTypedObject(type, ReportRelation.class, this);
    }

	public String getElementName() {
		return "metas";
	}

	public ReportMetaData[] getMetas() {
		return Iterables.toArray(metas.values(), ReportMetaData.class);
	}

	/**
	 * Returns the list itself, so changes made through it affect every lookup above.
	 */
	public List<ReportRelation> getRelations() {
		return relations;
	}

	/**
	 * Replaces the list that the lookups and toXML read.
	 */
	public void setRelations(List<ReportRelation> relations) {
		this.relations = relations;
	}

}
