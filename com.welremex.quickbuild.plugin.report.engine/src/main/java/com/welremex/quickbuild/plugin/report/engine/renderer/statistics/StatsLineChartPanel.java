/*
 * Shows a JFreeChartPanel chart at a fixed 750 by 135 size from the given chart model and
 * re-renders itself when notified as an Ajax observer.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class StatsLineChartPanel extends JFreeChartPanel implements AjaxObserver {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public StatsLineChartPanel(final String id,  AbstractStatisticsPanel parentPanel, IModel chartModel) {
		super(id, 750, 135, chartModel);
	}

    @Override
    public void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event) {

        // Re-rendering makes the chart read chartModel again, so it picks up changed data.
        target.addComponent(this);
    }

}
