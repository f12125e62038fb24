/*
 * Adds a category's build-summary panels to the current build's page. getPanelCreators returns
 * nothing unless three things hold: the user has the permission named by the upper-cased category
 * name on the build's configuration, the category has build-summary renderers, and the build has
 * at least one report set. Then each renderer gets a SummaryPanelCreator, which renders it with an
 * empty RendererContext when asked.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildSummaryContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public abstract class ReportSummaryContribution implements BuildSummaryContribution {

	abstract protected ReportCategory getCategory();
	
	protected boolean isApplicable(Build build) {
		// This permission check is scoped to the build's configuration. The other contributions
		// call hasPermission with the name only.
		return SecurityHelper.hasPermission(build.getConfiguration(), getCategory().getName().toUpperCase());
	}
	
	@Override
	public List<PanelCreator> getPanelCreators() {
		if (!isApplicable(Context.getBuild())) {
			return Collections.emptyList();
		}
		
		// Renderers are checked before report sets, and either being empty gives an empty list.
		// Unlike in the build overview, renderers are not filtered by their own isApplicable.
		AbstractRenderer[] renderers = getRenderers();
		if (renderers.length == 0)
			return Collections.emptyList();
		
		ReportCategory category = getCategory();
		String[] reportsets = category.getReportSetsOfBuild(Context.getBuild());
		if (reportsets.length == 0)
			return Collections.emptyList();

		List<PanelCreator> creators = Lists.newArrayList();
		for (AbstractRenderer each : renderers) {
			creators.add(new SummaryPanelCreator(each));
		}
		return creators;
	}
	
	class SummaryPanelCreator implements PanelCreator {

		AbstractRenderer renderer;
		
		SummaryPanelCreator(AbstractRenderer renderer) {
			this.renderer = renderer;
		}
		
		@Override
		public Panel newPanel(String id) {
			RendererContext rc = new RendererContext();
			return renderer.render(id, Model.of(rc));
		}
		
	}

	@Override
	public int getOrder() {
		return getCategory().getOrder();
	}
	
	protected AbstractRenderer[] getRenderers() {
		ReportCategory category = getCategory();
		return category.getRenderers(RendererMode.BUILD_SUMMARY);
	}
}
