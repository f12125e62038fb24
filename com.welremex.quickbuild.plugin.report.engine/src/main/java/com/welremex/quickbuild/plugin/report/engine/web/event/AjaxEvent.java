package com.welremex.quickbuild.plugin.report.engine.web.event;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Base of the broadcast payloads raised during an Ajax request; receivers add the components 
 * they repaint to its target.
 */
public class AjaxEvent implements Event {

	private static final long serialVersionUID = 1L;

	private final transient AjaxRequestTarget target;

	public AjaxEvent(AjaxRequestTarget target) {
		this.target = target;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

}
