/*
 * Ajax event that carries the newly selected dashboard page number along with the request target.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class DashboardPageChanged extends AjaxEvent {

	private final int page;
	public DashboardPageChanged(AjaxRequestTarget target, Integer page) {
		super(target);
		this.page = page;
	}
	public int getPage() {
		return page;
	}

}
