/*
 * Carries a CompositeFilter with the Ajax request target, so that listeners of this AjaxEvent can
 * read the new advanced filter and update components in the same request.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.CompositeFilter;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class AdvancedFilterChanged extends AjaxEvent {

	private final CompositeFilter filter;

	public AdvancedFilterChanged(AjaxRequestTarget target, CompositeFilter filter) {
		super(target);
		this.filter = filter;
	}

	public CompositeFilter getFilter() {
		return filter;
	}
}
