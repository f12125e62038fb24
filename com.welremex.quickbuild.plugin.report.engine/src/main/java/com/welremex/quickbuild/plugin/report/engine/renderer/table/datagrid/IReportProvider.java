package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;

import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;

/**
 * Interface for DataPanel report DataProviders.
 * 
 */
public interface IReportProvider extends ISortableDataProvider {

	/**
	 * Filter row list using the filtered parameters.
	 * @param filter The filter.
	 */
	void filterRecords(ReportFilter filter);
	
	/**
	 * Get the sort column, or <code>null</code> if not sorted.
	 * @return The sort column
	 */
	String getCurrentSortProperty();
	
	/**
	 * Get the DataReport rows, possibly filtered and sorted.
	 * @return The DataReport rows
	 */
	@SuppressWarnings("rawtypes")
	List getRows();
	
	/**
	 * Get an autocomplete list for a specific ReportColumn.
	 * @param columnName The report column name
	 * @return Distinct values for the column.
	 */
	String[] getAutoCompleteList(String columnName);
	
	/**
	 * Returns the active filter, or null when rows are unfiltered.
	 */
	ReportFilter getFilter();
	
	/**
	 * This is a mutable object so the setter exists conveniently.
	 * @param filter Report filter
	 */
	void setFilter(ReportFilter filter);
	
}
