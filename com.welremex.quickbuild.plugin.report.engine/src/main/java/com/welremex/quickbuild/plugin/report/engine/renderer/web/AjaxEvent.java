/*
 * Serializable pair of an event type and an untyped payload, handed to AjaxObserver
 * implementations. The receiver casts the value according to the type.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import java.io.Serializable;

public class AjaxEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AjaxEventType eventType;
	
	private final Object value;
	
	public AjaxEvent(AjaxEventType eventType, Object value) {
		this.eventType = eventType;
		this.value = value;
	}
	
	public AjaxEventType getEventType() {
		return eventType;
	}
	
	public Object getValue() {
		return value;
	}
}
