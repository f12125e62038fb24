/*
 * A dashboard gadget that renders one named build-mode renderer of a category for a build. The
 * renderer name and report set are bean properties set on the gadget. renderBodyForBuild looks the
 * renderer up by name, puts the report set into a new RendererContext and asks the renderer for
 * its report panel.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.base.Strings;
import com.welremex.quickbuild.extensionpoint.support.BuildBasedGadget;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public abstract class CategoryBuildGadget extends BuildBasedGadget {

	private static final long serialVersionUID = 1L;

	private String rendererName;

	private String reportset;
	
	protected abstract ReportCategory getCategory();

	@Override
	protected Panel renderBodyForBuild(String panelId) {
		ReportCategory category = getCategory();
		AbstractRenderer renderer = category.findRenderer(getRendererName(), RendererMode.BUILD);
		RendererContext rc = new RendererContext();
		String reportset = getReportset();
		
		// A null or empty report set falls back to 'DEFAULT', so the context always carries a
		// non-empty set name.
		if (Strings.isNullOrEmpty(reportset))
			reportset = "DEFAULT";
		rc.setReportSet(reportset);
		return renderer.createReportPanel(panelId, Model.of(rc));
	}

	public String getRendererName() {
		return rendererName;
	}

	public void setRendererName(String rendererName) {
		this.rendererName = rendererName;
	}

	public String getReportset() {
		return reportset;
	}

	public void setReportset(String reportset) {
		this.reportset = reportset;
	}

}
