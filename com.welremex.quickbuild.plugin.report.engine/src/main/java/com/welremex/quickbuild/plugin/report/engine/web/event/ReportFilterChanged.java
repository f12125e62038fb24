/*
 * Carries a ReportFilter together with the Ajax request target, so that handlers of this AjaxEvent
 * can apply the new filter and add refreshed components to that target.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class ReportFilterChanged extends AjaxEvent {

	private final ReportFilter filter;

	public ReportFilterChanged(AjaxRequestTarget target, ReportFilter filter) {
		super(target);
		this.filter = filter;
	}

	public ReportFilter getFilter() {
		return filter;
	}

}
