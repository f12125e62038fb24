/*
 * Pairs a reportset name, held as a plain String, with the Ajax request target, so that handlers
 * of this AjaxEvent can react within the same request.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Indicates a reportset has changed.
 * 
 */
public class ReportSetChanged extends AjaxEvent {

	private final String reportset;

	public ReportSetChanged(AjaxRequestTarget target, String reportset) {
		super(target);
		this.reportset = reportset;
	}

	public String getReportset() {
		return reportset;
	}
}
