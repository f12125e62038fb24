package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import java.io.Serializable;

/**
 * 
 * A row filter that can be rendered as a SQL condition together with its
 * parameters.
 * 
 */
public interface Filter extends Serializable {

	/**
	 * Renders the condition; getParams supplies its values in matching order.
	 */
	String toSqlString();

	Object[] getParams();

	String[] getColumns();

	String toBreadcrumb();

	FilterPriority getPriority();
}
