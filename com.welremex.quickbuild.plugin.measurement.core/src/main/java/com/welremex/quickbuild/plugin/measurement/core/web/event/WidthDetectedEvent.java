/*
 * Immutable event pairing the Ajax request target with a detected width; both values are fixed
 * when the event is constructed.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.event;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class WidthDetectedEvent {

	private final AjaxRequestTarget target;
	
	private final int width;
	
	public WidthDetectedEvent(AjaxRequestTarget target, int width) {
		super();
		this.target = target;
		this.width = width;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

	public int getWidth() {
		return width;
	}
	
}
