package com.welremex.quickbuild.plugin.report.engine.renderer.table.event;

import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Raised when the user moves a data grid to another page. The page number is 1-based.
 */
public class DataGridPageChanged extends AjaxEvent {

	private static final long serialVersionUID = 1L;

	private final int page;

	public DataGridPageChanged(AjaxRequestTarget target, int page) {
		super(target);
		this.page = page;
	}

	public int getPage() {
		return page;
	}

}
