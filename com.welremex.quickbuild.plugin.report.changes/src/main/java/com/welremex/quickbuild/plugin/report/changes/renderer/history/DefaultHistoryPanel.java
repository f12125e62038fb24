/*
 * The default panel for the history renderers. It replaces the standard header with
 * HistoryHeaderPanel and, after any Ajax event reaches it, re-runs the help-tip script on the
 * page.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.DefaultReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.model.IModel;

public class DefaultHistoryPanel extends DefaultReportPanel {

	private static final long serialVersionUID = 1L;

	public DefaultHistoryPanel(String id, AbstractRenderer renderer,
			IModel<RendererContext> contextModel) {

		super(id, renderer, contextModel);
	}

	/**
	 * The header receives this panel, so the date-range form can send its change event back here.
	 */
	@Override
	protected Component createHeader(String id) {
		return new HistoryHeaderPanel(id, this);
	}
	
	/**
	 * For any AjaxEvent payload, the animatetip call is appended to the same Ajax response, so
	 * help tips in markup replaced by that request are set up again.
	 */
	@Override
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof AjaxEvent) {
			AjaxEvent e = (AjaxEvent) sink.getPayload(); 
			e.getTarget().appendJavaScript("$('.jqhelp').animatetip()");
		}
	}
}
