/*
 * Pairs a DateRange with the Ajax request target, so that listeners of this AjaxEvent can read the
 * changed range and repaint the affected parts of the page.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import com.welremex.quickbuild.util.DateRange;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class DateRangeChanged extends AjaxEvent {

	private final DateRange range;

	public DateRangeChanged(AjaxRequestTarget target, DateRange range) {
		super(target);
		this.range = range;
	}

	public DateRange getRange() {
		return range;
	}
}
