/*
 * Checks that merging a filter holding only a contains filter and then one holding only a simple
 * criterion keeps both, two filters in total, so the second merge does not drop the contains
 * filter.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Funcs.StringFunc;

import org.junit.Test;

public class ReportFilterTest {

	@Test
	public void addingSimpleFiltersKeepsTheContainsFilter() {
		ReportFilter fromReport = new ReportFilter();
		fromReport.setContainsFilter(new ContainsFilter("A", "x"));
		ReportFilter fromSession = new ReportFilter();
		fromSession.addSimpleFilter(new SearchCriterion("B", StringFunc.EQUAL, "y"));

		ReportFilter actual = new ReportFilter();
		actual.addReportFilter(fromReport);
		actual.addReportFilter(fromSession);
		assertEquals(2, actual.getAllFilters().size());
	}
}
