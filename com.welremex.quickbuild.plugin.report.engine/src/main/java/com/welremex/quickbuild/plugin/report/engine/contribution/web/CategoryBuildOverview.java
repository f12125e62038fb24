/*
 * Adds a category's dashboard panels to the build overview. isApplicable requires a non-null
 * category and the permission named by its upper-cased name. getPanelCreators repeats that test,
 * then wraps each dashboard-mode renderer whose own isApplicable returns true in a
 * DashboardPanelCreator. Each creator renders its renderer with an empty RendererContext when the
 * panel is needed.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public abstract class CategoryBuildOverview implements BuildOverviewContribution {

	protected abstract ReportCategory getCategory();
	
	@Override
	public boolean isApplicable() {
		ReportCategory category = getCategory();
		if (category == null)
			return false;
		
		if (!SecurityHelper.hasPermission(getCategory().getName().toUpperCase())) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public List<PanelCreator> getPanelCreators() {
		if (!isApplicable()) {
			return Collections.emptyList();
		}
		
		List<PanelCreator> creators = Lists.newArrayList();
		AbstractRenderer[] renderers = getCategory().getRenderers(RendererMode.DASHBOARD);
		// With no renderers, the new empty list returns early; the loop would give the same
		// result.
		if (renderers.length == 0)
			return creators;
		for (AbstractRenderer each : renderers) {
			if (each.isApplicable())
				creators.add(new DashboardPanelCreator(each));
		}
		return creators;
	}
	
	private class DashboardPanelCreator implements PanelCreator {

		final AbstractRenderer renderer;
		
		public DashboardPanelCreator(AbstractRenderer renderer) {
			this.renderer = renderer;
		}
		
		@Override
		public Panel newPanel(String id) {
			// No report set is put into this context, unlike in the build tab and the gadget.
			RendererContext context = new RendererContext();
			return renderer.render(id, Model.of(context));
		}
		
	}

	@Override
	public int getOrder() {
		return getCategory().getOrder();
	}
}
