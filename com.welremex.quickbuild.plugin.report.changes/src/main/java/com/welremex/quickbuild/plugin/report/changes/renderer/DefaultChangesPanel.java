/*
 * The default report panel for change renderers. It uses ChangesHeaderPanel as its header and, on
 * a ComparisonBuildChanged event, stores the event's pair (or null) in SessionData. The header
 * broadcasts breadth-first starting at this panel, so this panel stores the value before its
 * descendants read it.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.DefaultReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class DefaultChangesPanel extends DefaultReportPanel {

	public DefaultChangesPanel(String id, AbstractChangesRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}
	
	@Override
	protected Component createHeader(String id) {
		return new ChangesHeaderPanel(id, this);
	}

	@Override
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof ComparisonBuildChanged) {
			onEvent((ComparisonBuildChanged)sink.getPayload());
		}
	}
	
	public void onEvent(ComparisonBuildChanged event) {
		SessionData.get().setComparisonBuild(event.getData());
	}

}
