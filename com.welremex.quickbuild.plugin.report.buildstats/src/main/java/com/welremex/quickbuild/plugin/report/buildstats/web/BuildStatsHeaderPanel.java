/*
 * Statistics header used by the build and step stats panels. It keeps the base header's behaviour
 * but reports that no delete buttons are shown.
 */
package com.welremex.quickbuild.plugin.report.buildstats.web;

import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsHeaderPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsPanel;

public class BuildStatsHeaderPanel extends StatisticsHeaderPanel {

	private static final long serialVersionUID = 1L;

	public BuildStatsHeaderPanel(String id, StatisticsPanel parentPanel) {
		super(id, parentPanel);
	}
	
	public boolean hasDeleteButtons() {
		return false;
	}
	
}
