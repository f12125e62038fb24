/*
 * Shows node measurements for one source, but only once a chart width is known. While the width in
 * the chart settings is zero or below, the panel shows a width detector. When a WidthDetectedEvent
 * reaches the panel, it stores the width, swaps in the measurement panel and repaints itself
 * through the event's Ajax target.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.component.WidthDetectorPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.event.WidthDetectedEvent;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class NodeMeasurementPanel extends Panel {
	final String source;
	
	private MetricsChartSetting chartSetting = new MetricsChartSetting();

	public NodeMeasurementPanel(String id, String source) {
		this(id, source, new MetricsChartSetting());
	}	
	
	public NodeMeasurementPanel(String id, String source, MetricsChartSetting setting) {
		super(id);
		this.source = source;
		this.chartSetting = setting;
		
		// The markup id is needed so that onEvent can add this panel to the Ajax target and
		// re-render it in place.
		setOutputMarkupId(true);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
    	add(createContent("content"));
	}

	private Component createContent(String id) {
		// For example, a fresh MetricsChartSetting with width 0 gets the detector, and after a
		// width of 800 is stored the same call returns a MeasurementPanel.
		if (getChartSetting().getChartWidth() <= 0) {
			return new WidthDetectorPanel(id);
    	} else {
			return new MeasurementPanel(id, source, Model.of(getChartSetting()));
		}    		
	}
	
    @Override
    public void onEvent(final IEvent<?> sink) {
    	if (sink.getPayload() instanceof WidthDetectedEvent) {
    		WidthDetectedEvent event = (WidthDetectedEvent)sink.getPayload();

    		// This changes the settings object the caller passed in, so the caller sees the
    		// detected width too.
    		getChartSetting().setChartWidth(event.getWidth());
    		
    		Component c = createContent("content");
    		// addOrReplace is needed because onInitialize has already added a child under
    		// "content"; replacing it swaps the detector for the chart.
    		addOrReplace(c);
        	
        	event.getTarget().add(this);
    	}
    }

	public MetricsChartSetting getChartSetting() {
		return chartSetting;
	}

	public void setChartSetting(MetricsChartSetting chartSetting) {
		this.chartSetting = chartSetting;
	}

	public String getSource() {
		return source;
	}

}
