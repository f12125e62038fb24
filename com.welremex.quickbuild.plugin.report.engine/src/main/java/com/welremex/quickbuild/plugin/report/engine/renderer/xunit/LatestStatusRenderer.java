/*
 * Renderer for the latest test status summary, which LatestStatusPanel draws. It holds the names
 * of the run-count and failure-count columns. The panel reads these columns from the first report
 * row.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.xunit;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class LatestStatusRenderer extends AbstractRenderer{

	private static final long serialVersionUID = 1L;

	/**
	 * LatestStatusPanel reads both column names with getInt, so the named columns must hold
	 * integer values.
	 */
	@Alias
	private String runsColumn = "runs";
	
	@Alias
	private String failuresColumn = "failures";
	
    public LatestStatusRenderer(ReportCategory category) {
    	super(category);
        setContentOnly(true);
    }

	@Override
	public String getType() {
		return "XUNIT_STATUS";
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new LatestStatusPanel(id, this, model);
	}

	public String getRunsColumn() {
		return runsColumn;
	}

	public void setRunsColumn(String runsColumn) {
		this.runsColumn = runsColumn;
	}

	public String getFailuresColumn() {
		return failuresColumn;
	}

	public void setFailuresColumn(String failuresColumn) {
		this.failuresColumn = failuresColumn;
	}
}
