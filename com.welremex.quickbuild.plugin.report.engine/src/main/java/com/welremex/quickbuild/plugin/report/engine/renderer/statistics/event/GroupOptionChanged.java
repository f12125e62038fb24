/*
 * Ajax event type for a changed group option; it only hands the Wicket request target to
 * AjaxEvent.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event;

import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class GroupOptionChanged extends AjaxEvent {

	public GroupOptionChanged(AjaxRequestTarget target) {
		super(target);
	}

}
