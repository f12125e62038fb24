/*
 * Defines a row link that narrows the report to values taken from the clicked row. Filter
 * definitions come either from the comma-separated filterBy setting or from filter elements in the
 * XML. On click they are turned into a copy of the session's ReportFilter, adjusted by the ignores
 * list, and broadcast depth-first from the report panel as a ReportFilterChanged event. The link
 * is disabled inside dropdowns, on dashboards, and whenever the session filter already covers its
 * evaluated columns.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleExpression;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportFilterChanged;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class FilterLinkItem extends AbstractLinkItem{
	private static final long serialVersionUID = 1L;

	@Alias 
	String filterBy;

	@Alias	
	String[] ignores = new String[0];
	
	List<SimpleFilterDef> filters = Lists.newArrayList();

	public FilterLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "FILTER_LINK";
	}

	@Override
	protected AbstractLink doCreateLink(String id, final ItemContext context) {
		AjaxLink<Void> link = new AjaxLink<Void>(id) {
 
			@Override
			public void onClick(AjaxRequestTarget target) {
				// A link with no filter definitions does nothing when clicked.
				if (filters.isEmpty()) return;
				
				ReportFilter filter = createFilter(context);
				send(context.getReportPanel(), Broadcast.DEPTH, new ReportFilterChanged(target, filter));
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Filtering is never offered inside a dropdown or on a dashboard; elsewhere the
				// link is enabled only while filterExists reports false.
				if (getRenderer().isInDropDown() || getRenderer().getMode() == RendererMode.DASHBOARD || BasePage.get() instanceof DashboardPage) {
					setEnabled(false);
				}
				else 
					setEnabled(!filterExists());
			}
		};
		
		link.add(new AttributeAppender("class", Model.of("filter-link"), " "));

		return link; 
	}
	
	protected ReportFilter createFilter(ItemContext context) {
		// Starts from a copy of the session filter. Dashboard mode empties it, an ignores list
		// containing ALL also empties it, and otherwise each listed column's simple filter is
		// removed before the new definitions are added.
		ReportFilter old = SessionData.get().getFilter();
		ReportFilter filter = new ReportFilter(old);
		if (getRenderer().getMode() == RendererMode.DASHBOARD)
			filter.clear();
		else if (ignores != null && ignores.length > 0) {
			if (ArrayUtils.contains(ignores, "ALL"))
				filter.clear();
			else 
				for (String each:ignores)
					filter.removeSimpleFilter(each); 
		}
		
		Map<String, Object> map = buildExpressionContext(context);
		for (SimpleFilterDef each:filters) {
			if (each == null) continue;
			
			// An id definition, matched case-insensitively, wins outright: all other conditions
			// are dropped, the row's id becomes the only filter, and later definitions are not
			// visited.
			if (each.getColumn().equalsIgnoreCase("id")) {
				filter.clear();
				DataRow row = context.getDataRow();
				filter.addSimpleFilter(Restrictions.idEq(row.getId()));
				return filter;
			}
			
			Filter f = each.toFilter(map);
			// Definitions that need evaluation resolve their value against the row's expression
			// context; the others are built without any context.
			if (each.isNeedEvaluate()) 
				f = each.toFilter(map); 
			else
				f = each.toFilter(null);
			
			filter.addSimpleFilter((SimpleExpression) f);
		}
		return filter;
	}
	
	protected boolean filterExists() {
		ReportFilter reportFilter = SessionData.get().getFilter();
		if (reportFilter == null) 
			return false;
		
		// an id filter always counts as already applied
		if (reportFilter.contains("id")) return true;
		
		Set<String> names = reportFilter.getSimpleColumnNames();
		boolean exists = false;
		// Only definitions that need evaluation are compared. One missing column returns false at
		// once, and with no such definitions the result stays false. For example, filterBy
		// build,status against a session filter on build alone gives false, so the link stays
		// enabled.
		for (SimpleFilterDef each:filters) {
			if (each.isNeedEvaluate()) {
				if (names.contains(each.getColumn()))
					exists = true;
				else
					return false;
			}
		}
		
		return exists;
	}
	
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		// filterBy is expanded before the filter elements are read, so its generated definitions
		// come first in the list.
		if (!Strings.isNullOrEmpty(filterBy)) 
			setFilterBy(filterBy);
		
		List<Element> nodes = node.elements("filter");
		for (Element each:nodes) {
			SimpleFilterDef f =  TypedObjects.createTypedObject(each, SimpleFilterDef.class, new SimpleFilterDef());
			f.fromXML(each);
			filters.add(f);
		}
	}
	
	public String getFilterBy() {
		return filterBy;
	}

	public void setFilterBy(String filterBy) {
		this.filterBy = filterBy;
		// Each trimmed, non-blank column becomes an equality definition whose value is the column
		// name itself, evaluated against the row; for example, build, ,status yields two
		// definitions. They are appended to any definitions already present rather than replacing
		// them.
		for (String column:Splitter.on(",").trimResults().omitEmptyStrings().split(filterBy)) {
			SimpleFilterDef f = new SimpleFilterDef();
			f.setColumn(column);
			f.setNeedEvaluate(true);
			f.setOp("=");
			f.setValue(column);
			filters.add(f);
		}
	}
	
	public void addFilter(SimpleFilterDef f) {
		filters.add(f);
	}

	public List<SimpleFilterDef> getFilters() {
		return filters;
	}

	/**
	 * Stores the given list itself, so later addFilter calls add to the caller's list.
	 */
	public void setFilters(List<SimpleFilterDef> filters) {
		this.filters = filters;
	}
	
}
