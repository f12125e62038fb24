/*
 * Default report panel for issue renderers. It puts an IssueHeaderPanel in the header slot and
 * listens for Wicket events. When a ComparisonBuildChanged payload arrives, the chosen comparison
 * build is stored in the session-wide SessionData.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.changes.renderer.ComparisonBuildChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.DefaultReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.model.IModel;

public class DefaultIssuePanel extends DefaultReportPanel {

	private static final long serialVersionUID = 1L;

	public DefaultIssuePanel(String id, AbstractRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
		
	}

	@Override
	protected Component createHeader(String id) {
		return new IssueHeaderPanel(id, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEvent(IEvent<?> sink) {
		// Only ComparisonBuildChanged payloads are handled here; any other event is ignored and is
		// not passed on to the superclass handler.
		if (sink.getPayload() instanceof ComparisonBuildChanged) {
			onEvent((ComparisonBuildChanged)sink.getPayload());
		}
	}
	
	public void onEvent(ComparisonBuildChanged event) {
		SessionData.get().setComparisonBuild(event.getData());
	}

}
