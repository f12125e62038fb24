/*
 * Reads the simple filters from the session filter on every render and shows them as links in one
 * cell spanning all grid columns. A click does not edit the session itself. Instead it builds a
 * copy of the session filter with the chosen simple filters and sends a ReportFilterChanged down
 * from the grid's report panel, leaving the receivers to apply it and repaint. The toolbar is
 * hidden in a drop-down and while there are no simple filters.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SearchCriterion;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportFilterChanged;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * A table row showing the simple filters of the session as a trail: "All" drops every filter, and
 * each crumb but the last keeps the filters up to it. With sortFilter the crumbs follow the column
 * order of the report, the id filter last; otherwise the order they were added in.
 */
public class BreadcrumbToolbar extends AbstractToolbar {

	private static final long serialVersionUID = 1L;

	private final DataGrid dataGrid;
	
	private final boolean sortFilter;

	public BreadcrumbToolbar(final DataGrid dataGrid, boolean sortFilter) {
		super(dataGrid);
		this.dataGrid = dataGrid;
		this.sortFilter = sortFilter;
		// A placeholder tag lets Ajax show the toolbar again after it was hidden.
		setOutputMarkupPlaceholderTag(true);

		WebMarkupContainer td = new WebMarkupContainer("td");
		td.add(new AttributeModifier("colspan", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				// Read at render time, so the cell follows the current column count.
				return String.valueOf(dataGrid.getColumns().size());
			}
			
		}));
		add(td);

		td.add(new AjaxLink<Void>("allLink") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				// An empty list clears all simple filters; the rest of the filter comes from the
				// copy of the session filter.
				changeFilter(target, new java.util.ArrayList<SearchCriterion>());
			}
			
		});

		td.add(new ListView<SearchCriterion>("crumbs", new AbstractReadOnlyModel<List<SearchCriterion>>() {

			private static final long serialVersionUID = 1L;

			@Override
			public List<SearchCriterion> getObject() {
				return getCriteria();
			}
			
		}) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<SearchCriterion> item) {
				// The index and the rendered list are captured by the link, so a click rebuilds
				// the trail as it was shown.
				final int index = item.getIndex();
				final List<? extends SearchCriterion> all = getList();
				SearchCriterion crit = item.getModelObject();
				String text = crit.getDisplayName() + " " + crit.getOp().getDisplayName() + " " + crit.getValue();
				text = ReportUtils.cropText(text, 48);
				
				AjaxLink<Void> link = new AjaxLink<Void>("link") {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(AjaxRequestTarget target) {
						// Keeps the crumbs up to and including this one: with 3 crumbs, clicking
						// the second (index 1) keeps the first two.
						changeFilter(target, Lists.<SearchCriterion>newArrayList(all.subList(0, index + 1)));
					}
					
				};
				// The last crumb already stands for the full current filter, so its link is
				// disabled.
				link.setEnabled(index + 1 < all.size());
				link.add(new Label("label", text));
				item.add(link);
			}
			
		});
	}

	private List<SearchCriterion> getCriteria() {
		ReportFilter filter = SessionData.get().getFilter();
		List<SearchCriterion> criteria = Lists.newArrayList(filter.getSimpleFilters());
		if (sortFilter) {
			final ReportMetaData meta = dataGrid.getRenderer().getMeta();
			Collections.sort(criteria, new Comparator<SearchCriterion>() {

				public int compare(SearchCriterion o1, SearchCriterion o2) {
					// The id filter is pushed after the others. Without metadata the comparator
					// returns 0, and since Collections.sort is stable, the added order stays.
					if ("id".equalsIgnoreCase(o1.getColumnName()))
						return 1;
					else if ("id".equalsIgnoreCase(o2.getColumnName()))
						return -1;
					else if (meta == null)
						return 0;
					// Example: column indexes 3 and 1 give 2, so o1 goes after o2.
					return meta.getColumnIndex(o1.getColumnName()) - meta.getColumnIndex(o2.getColumnName());
				}
				
			});
		}
		return criteria;
	}

	private void changeFilter(AjaxRequestTarget target, List<SearchCriterion> criteria) {
		ReportFilter filter = new ReportFilter(SessionData.get().getFilter());
		filter.setSimpleFilters(Lists.newArrayList(criteria));
		// Broadcast.DEPTH reaches the report panel and each component below it, including the
		// grid, which resets its page on this event.
		send(dataGrid.getReportPanel(), Broadcast.DEPTH, new ReportFilterChanged(target, filter));
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(!dataGrid.getRenderer().isInDropDown() && !getCriteria().isEmpty());
	}

}
