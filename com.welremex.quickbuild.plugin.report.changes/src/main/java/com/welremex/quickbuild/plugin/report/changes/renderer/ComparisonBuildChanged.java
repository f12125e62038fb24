/*
 * An Ajax event that carries the chosen comparison build as an (id, version) pair, or null to
 * clear it, together with the request target that listeners add components to.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;
import com.welremex.quickbuild.util.Pair;

import org.apache.wicket.ajax.AjaxRequestTarget;

@SuppressWarnings("serial")
public class ComparisonBuildChanged extends AjaxEvent {
	private final Pair<Long, String> data;
	
	public ComparisonBuildChanged(AjaxRequestTarget target, Pair<Long, String> data) {
		super(target);
		
		this.data = data;
	}
	
	public Pair<Long, String> getData() {
		return data;
	}

}
