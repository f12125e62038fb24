/*
 * Event object carrying the Ajax request target of a chart setting change, so handlers can add
 * components to the response.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.event;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class ChartSettingChanged {

	private final AjaxRequestTarget target;
	
	public ChartSettingChanged(AjaxRequestTarget target) {
		this.target = target;
	}
	
	public AjaxRequestTarget getTarget() {
		return target;
	}
}
