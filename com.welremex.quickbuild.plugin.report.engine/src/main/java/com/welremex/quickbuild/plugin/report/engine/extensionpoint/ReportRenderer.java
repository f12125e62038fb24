/*
 * Typed object producing a Wicket Panel with the given id from a RendererContext model;
 * isApplicable says whether it applies.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public interface ReportRenderer extends TypedObject {
	Panel render(String panelId, IModel<RendererContext> model);

	boolean isApplicable();
}
