/*
 * Callback for components that react to an AjaxEvent and can add components to the Ajax response.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import org.apache.wicket.IClusterable;
import org.apache.wicket.ajax.AjaxRequestTarget;

public interface AjaxObserver extends IClusterable {

	void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event);
}
