/*
 * Shows the grid's active filter expressions as a breadcrumb trail in one cell spanning all
 * columns. An "all" link sends FILTER_CHANGED with no filter to the parent panel. Every crumb but
 * the last sends a filter made of the expressions up to and including it. The last crumb is shown
 * disabled. The expressions are sorted each time the list model is read, and the bar is hidden
 * while the filter is null or empty.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.FilterExpression;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.MatchExpression;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.SimpleExpression;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEventType;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxTextLink;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.TextLink;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Breadcrumb display for active filter expressions.
 * 
 */
public class BreadCrumbBar extends AbstractToolbar {
	
	private static final long serialVersionUID = 1L;
	private final DataGrid dataGrid;
	
	public BreadCrumbBar(DataGrid table, String extraCss) {
		super(table);
		dataGrid = table;
		setOutputMarkupId(true);
		WebMarkupContainer container = new WebMarkupContainer("span");
		add(container);
		container.add(new AttributeAppender("class", new Model(extraCss), " "));
		// colspan equals the grid's column count, read once at construction.
		container.add(new AttributeModifier("colspan", true, 
				new Model(Integer.valueOf(table.getColumns().length))));
		
		container.add(new AjaxLink("allLink") {
			
			private static final long serialVersionUID = 1L;
			@Override
			public void onClick(AjaxRequestTarget target) {
				dataGrid.getParentPanel().onAjaxEvent(target, 
						new AjaxEvent(AjaxEventType.FILTER_CHANGED, null));
			}
		});
		
		// The model reads the grid's filter on each access, so the crumbs follow the current
		// filter without being rebuilt.
		container.add(new BreadCrumbListView("links", new AbstractReadOnlyModel<List<FilterExpression>>() {
			
			private static final long serialVersionUID = 1L;

			/* (non-Javadoc)
			 * @see org.apache.wicket.model.AbstractReadOnlyModel#getObject()
			 */
			@Override
			public List<FilterExpression> getObject() {
				ReportFilter filter = dataGrid.getFilter();
				if (filter == null || filter.size() == 0) {
					return Collections.emptyList();
				}
				List<FilterExpression> filters = filter.getExpressions();
				Collections.sort(filters, new Comparator<FilterExpression>() {
					/* (non-Javadoc)
					 * @see java.util.Comparator#compare(
					 * com.welremex.quickbuild.plugin.report.engine.renderer.filter.FilterExpression, 
					 * com.welremex.quickbuild.plugin.report.engine.renderer.filter.FilterExpression)
					 */
					public int compare(FilterExpression o1, FilterExpression o2) {
						// The order is: lower priority first; on a tie, a MatchExpression first;
						// then "id" columns last; otherwise by metadata column index. For example,
						// with equal priorities, columns at index 2 and 0 give 2 - 0 = 2, so the
						// index 0 crumb comes first.
						int result = o1.getPriority() - o2.getPriority();
						if (result != 0) {
							return result;
						} else if (o1 instanceof MatchExpression) {
							return -1;
						} else if (o2 instanceof MatchExpression) {
							return 1;
						}
						// Any expression that is not a MatchExpression must be a SimpleExpression
						// here, or the cast throws.
						SimpleExpression s1 = (SimpleExpression)o1;
						SimpleExpression s2 = (SimpleExpression)o2;
						if ("id".equalsIgnoreCase(s1.getColumnName())) {
							return 1;
						} else if ("id".equalsIgnoreCase(s2.getColumnName())) {
							return -1;
						} 
						// Column indexes come from the report's metadata, so crumbs follow the
						// report's column order.
						ReportMetaData meta = dataGrid.getParentPanel().getReport().getMeta();
						int index1 = meta.getColumnIndex(s1.getColumnName());
						int index2 = meta.getColumnIndex(s2.getColumnName());
						return index1 - index2;
					}
				});
				return filters;
			}
		}));
	}
	
	/* (non-Javadoc)
	 * @see org.apache.wicket.markup.html.panel.Panel#isVisible()
	 */
	@Override
	public boolean isVisible() {
		// Uses the same null-or-empty test as the list model, so the bar is never shown without
		// crumbs.
		ReportFilter filter = dataGrid.getFilter();
		if (filter != null && filter.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Listview for list items.
	 * 
	 * 
	 */
	private class BreadCrumbListView extends ListView {
		
		private static final long serialVersionUID = 1L;

		/**
		 * @param id Component id
		 * @param model	Data model
		 */
		public BreadCrumbListView(String id, IModel model) {
			super(id, model);
		}

		/* (non-Javadoc)
		 * @see org.apache.wicket.markup.html.list.ListView#populateItem(org.apache.wicket.markup.html.list.ListItem)
		 */
		@Override
		protected void populateItem(ListItem item) {
			
			FilterExpression f = (FilterExpression)item.getModelObject();
			// Final so the click handler can capture the crumb's position in the sorted list.
			final int index = item.getIndex();
			int size = getList().size();
			
			// An empty breadcrumb text shows as "[empty]". Any text is then cropped to 48
			// characters.
			String valueStr = f.asBreadcrumb();
			if (StringUtils.isEmpty(valueStr)) {
				valueStr = "[empty]";
			} 
			// Crop strings that are too long.
			valueStr = ReportUtils.cropText(valueStr, 48);
			
			// True for every crumb but the last. With 3 crumbs, indexes 0 and 1 become links and
			// index 2 is disabled.
			if (index + 1 < size) {
				item.add(new AjaxTextLink("link", valueStr) {
					
					private static final long serialVersionUID = 1L;
					@Override
					public void onClick(AjaxRequestTarget target) {
						List<FilterExpression> expressions = getList();
						// Keeps the clicked crumb and all before it. Clicking index 1 of 3 keeps
						// the first two expressions.
						expressions = expressions.subList(0, index + 1);
						ReportFilter newFilter = new ReportFilter();
						newFilter.setExpressions(expressions);
						dataGrid.getParentPanel().onAjaxEvent(target, 
							new AjaxEvent(AjaxEventType.FILTER_CHANGED, newFilter));
					}
				});
			} else {
				// The last crumb is the current state, so it is plain disabled text with an empty
				// click handler.
				item.add(new TextLink("link", new Model(valueStr)) {
					
					private static final long serialVersionUID = 1L;
					@Override
					public void onClick() {
					}
				}).setEnabled(false);
			}
		}
	}
}
