/*
 * Adds a build-scoped report tab listing the rows of a category's "unprocessed" table, and hides
 * the tab for builds that have none. The constructor fixes the tab's order, mode, id, title and a
 * data source that reads from "unprocessed". isApplicable counts that table in each report set of
 * the current build. createReportPanel hands rendering to UnProcessedReportPanel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.unprocessed;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;

import java.io.File;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class UnProcessedRenderer extends AbstractRenderer{
	
	private static final long serialVersionUID = 1L;

	public UnProcessedRenderer(ReportCategory category){
		super(category);
		setOrder(50);
		setMode(RendererMode.BUILD);
		setId("renderUnProcessed");
		setTitle("UnProcessed Reports");
		setTabName("UnProcessed Reports");
		
		// The table name here must match the one counted in isApplicable, or the tab could appear
		// with nothing to show.
		ReportDataSource ds = new ReportDataSource(category);
		ds.setFrom("unprocessed");
		
		setDataSource(ds);
	}
	
	@Override
	public String getType() {
		return "UNPROCESSED";
	}
	
	@Override
	public boolean isApplicable() {
		Build build = Context.getBuild();
		// With no build in the context there are no report sets to check, so the tab is not
		// offered.
		if(build==null)return false;
		
		String[] reportsets = category.getReportSetsOfBuild(build);
    	if(reportsets.length==0)
    	return false;
    	
    	// Each report set has its own directory, so it is counted separately; the first set with
    	// at least one row is enough to return true.
    	for(String each : reportsets){
    		File dbDir = category.getReportDirOfBuild(build, each);
    		long total = category.getRowsCount(dbDir, "unprocessed");
			if(total>0)return true;
    	}
		return false;
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new UnProcessedReportPanel(id, this, model);
	}

}
