package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Raised when a gadget shows another page of its report sets.
 */
public class GadgetPageChanged extends AjaxEvent {

	private static final long serialVersionUID = 1L;

	private final int page;

	public GadgetPageChanged(AjaxRequestTarget target, int page) {
		super(target);
		this.page = page;
	}

	public int getPage() {
		return page;
	}

}
