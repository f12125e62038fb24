/*
 * A changeset report panel for the history view. It limits rows to the date range stored in the
 * session's line chart options and reads its data from the statistics report directory.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.AbstractChangesetRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ChangesetReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.util.DateRange;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.wicket.model.IModel;

public class ChangesetChildPanel extends ChangesetReportPanel {

	private static final long serialVersionUID = 1L;

	public ChangesetChildPanel(String id, AbstractChangesetRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	/*
	 * Override this method to filter based on
	 * the selected date range.
	 */
	@Override
	public List<Filter> getFilters() {
		// The range comes from the session, so whatever DateRangeFormPanel last saved applies
		// here.
		DateRange dateRange = SessionData.get().getLineChartOption().getPrimaryDateRange();
		List<Filter> filters= Lists.newArrayList();

		// The lower bound is the begin date truncated to midnight and is inclusive.
		filters.add(Restrictions.ge("commitDate", DateUtils.truncate(dateRange.getBeginDate(), Calendar.DAY_OF_MONTH)));
		// The upper bound is midnight after the end day and is exclusive, so the whole end day is
		// included. For example, a range from the 3rd 14:00 to the 5th 09:30 keeps commits from
		// the 3rd 00:00 up to, but not including, the 6th 00:00.
		filters.add(Restrictions.lt("commitDate", DateUtils.addDays(DateUtils.truncate(dateRange.getEndDate(), Calendar.DAY_OF_MONTH), 1)));
		// The parent's filters are kept, and the date bounds are added ahead of them.
		filters.addAll(super.getFilters());

		return filters;
	}
	
	/**
	 * Uses the "DEFAULT" statistics directory of the renderer's category rather than a build's own
	 * report directory.
	 */
	@Override
	public File getDbDir() {
		return getRenderer().getCategory().getReportDirOfStats(Context.getConfiguration(), "DEFAULT");
	}
	
}
