/*
 * Adds a quick-info panel to a build summary for a subclass-supplied category whose quick-info
 * renderer is set. getPanelCreators returns an empty list unless the renderer has a data source
 * and the build's report directory exists. It then scans the report sets in order and returns a
 * single creator as soon as one set holds the data source's report file.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.extensionpoint.BuildSummaryContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class ReportQuickInfoProvider implements BuildSummaryContribution {
	public abstract ReportCategory getCategory();

	public AbstractRenderer getQuickInfoRenderer() {
		return getCategory().getQuickInfoSetting();
	}

	public int getOrder() {
		return getCategory().getOrder();
	}

	public boolean isApplicable(Build build) {
		ReportCategory category = getCategory();
		if (category == null) return false;
		if (category.getQuickInfoSetting() != null) return true;
		return false;
	}

	public List<PanelCreator> getPanelCreators(final Build build) {
		if ((build == null) || !isApplicable(build)) return Collections.emptyList();

		List<PanelCreator> providers = new ArrayList<PanelCreator>();
		final AbstractRenderer renderer = getQuickInfoRenderer();
		if (renderer == null) return providers;

		ReportDataSource datasource = renderer.getDataSource();
		if (datasource == null) return providers;
		
		ReportCategory category = getCategory();
		File file = category.getBuildReportDir(build);
		if (!file.exists()) return providers;
		
		String[] reportsets = category.getBuildReportSets(build);
		// Example: with sets [a, b] where only b holds <reportName>.xml, one creator is returned,
		// and the panel it builds still lists every report set of the build.
		for (String reportset: reportsets) {
			file = category.getBuildReportSetDir(build, reportset);
			File reportFile = new File(file, datasource.getReportName() + ".xml");
			if (reportFile.exists()) {
				providers.add(new PanelCreator() {

					public Panel newPanel(String id) {
						// Only the build id is passed, so the panel reloads the build itself.
						return new QuickInfoPanel(id, renderer, build.getId());
					}

				});
				// Returning here keeps the result to at most one panel, however many sets hold the
				// file.
				return providers;
			}
		}

		return providers;
	}

}
