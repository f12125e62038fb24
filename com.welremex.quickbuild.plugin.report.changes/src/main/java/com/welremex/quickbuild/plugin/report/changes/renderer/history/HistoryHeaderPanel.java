/*
 * Renders the header of a history report: a title, the primary date range taken from the session's
 * line chart options, and a date-range form. Whenever a DateRangeChanged event reaches this panel,
 * it refreshes the range label by Ajax.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.web.event.DateRangeChanged;

import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public class HistoryHeaderPanel extends Panel implements IAjaxIndicatorAware {

	private static final long serialVersionUID = 1L;
	
	final DefaultHistoryPanel parentPanel;
	
	public HistoryHeaderPanel(String id, DefaultHistoryPanel parentPanel) {
		super(id);
		this.parentPanel = parentPanel;

		add(new Label("title", parentPanel.getRenderer().getTitle()));
		add(new Label("dateRange", new AbstractReadOnlyModel<String>() {

					private static final long serialVersionUID = 1L;

					@Override
					public String getObject() {						
						// The model is read on every render, so the label shows the session's
						// current primary range rather than the value it had when the panel was
						// built.
						return SessionData.get().getLineChartOption().getPrimaryDateRange().format("MMM dd, yyyy");
					}
					
				}).setOutputMarkupId(true));		

		add(new DateRangeFormPanel("dateRangeForm", parentPanel));		
	}
	
	@Override
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof DateRangeChanged) {
			DateRangeChanged dateRangeChanged = (DateRangeChanged) event.getPayload();
			// Only the range label is re-rendered; this works because the label outputs its markup
			// id.
			dateRangeChanged.getTarget().add(get("dateRange"));
		}
	}
	
	@Override
	public String getAjaxIndicatorMarkupId() {
		// Names a fixed indicator element, so Ajax calls from this panel show the page's shared
		// indicator.
		return "global-ajax-indicator";
	}

}
