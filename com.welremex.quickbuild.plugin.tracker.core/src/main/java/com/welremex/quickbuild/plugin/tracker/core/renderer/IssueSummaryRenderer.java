/*
 * Summary renderer for issue reports whose panel shows a single statistic, TOTALS. getReportStats
 * sets it to the row count of the issues table in the build's report directory for the given
 * report set. render simply delegates to createReportPanel. The constructor runs onInitialize,
 * which loads settings from resources bound to this class, and subclasses supply the title.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.collect.Maps;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.summary.ReportSummaryPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.summary.ReportSummaryRenderer;

import java.io.File;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class IssueSummaryRenderer extends ReportSummaryRenderer {

	private static final long serialVersionUID = 1L;

	public abstract String getTitle();
	
	public IssueSummaryRenderer(ReportCategory category) {
		super(category);
		// Called from the constructor, so an override runs before any subclass field initialisers.
		onInitialize();
	}
	
	protected void onInitialize() {
		// Names IssueSummaryRenderer.class rather than getClass(), so subclasses use these
		// resources unless they override onInitialize.
		initFromClassResource(IssueSummaryRenderer.class);
	}
	
	public Panel render(String id, IModel<RendererContext> model) {
		return createReportPanel(id, model);
	}

	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new ReportSummaryPanel(id, this, model) {

			private static final long serialVersionUID = 1L;

			protected Map<String, Object> getReportStats(Build build, String reportset) {
				ReportCategory category = IssueSummaryRenderer.this.getCategory();
				File dbDir = category.getReportDirOfBuild(build, reportset);
				
				Map<String, Object> map = Maps.newHashMap();

				// TOTALS counts the rows of the issues table in that build's report directory.
				map.put("TOTALS", category.getRowsCount(dbDir, "issues"));
				return map;
			}
			
		};
	}

}
