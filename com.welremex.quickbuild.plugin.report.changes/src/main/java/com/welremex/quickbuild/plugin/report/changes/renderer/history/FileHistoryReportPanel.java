/*
 * A by-file report panel that restricts rows to the date range stored in the session's line chart
 * options. Begin and end are widened to whole days before the parent's filters are added.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.changes.renderer.file.ByFileRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.file.ByFileReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.util.DateRange;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.wicket.model.IModel;

public class FileHistoryReportPanel extends ByFileReportPanel {

	private static final long serialVersionUID = 1L;

	public FileHistoryReportPanel(String id, ByFileRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	/*
	 * Override this method to filter based on
	 * the selected date range.
	 */
	@Override
	public List<Filter> getFilters() {
		// Read on every call, so a newly saved range applies to the next query.
		DateRange dateRange = SessionData.get().getLineChartOption().getPrimaryDateRange();
		List<Filter> filters= Lists.newArrayList();

		// The lower bound is the begin date at midnight and is inclusive.
		filters.add(Restrictions.ge("commitDate", DateUtils.truncate(dateRange.getBeginDate(), Calendar.DAY_OF_MONTH)));
		// The upper bound is exclusive at midnight after the end day; an end of the 5th 09:30
		// therefore keeps commits before the 6th 00:00.
		filters.add(Restrictions.lt("commitDate", DateUtils.addDays(DateUtils.truncate(dateRange.getEndDate(), Calendar.DAY_OF_MONTH), 1)));
		// The parent's own filters still apply, after the date bounds.
		filters.addAll(super.getFilters());
		
		return filters;
	}

}
