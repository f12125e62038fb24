/*
 * Supplies configuration overview panels for a category's aggregation renderers. getPanelCreators
 * returns an empty list unless three things hold: the user has the permission named by the
 * upper-cased category name, the current configuration has at least one aggregation name, and the
 * category has aggregation-overview renderers. Otherwise it returns one AggregationPanelCreator
 * per renderer. Each creator builds a DefaultAggregationPanel that points to the tab named by
 * getToTab. The overview order follows the category's order.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.ConfigurationOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.DefaultAggregationPanel;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class CategoryAggregationOverview implements ConfigurationOverviewContribution {

	/**
	 * Get the report category for this publish. 
	 */
	protected abstract ReportCategory getCategory();

	/**
	 * Get the tab name this overview contribution will attach on.
	 */
	protected abstract String getToTab();
	
	@Override
	public List<PanelCreator> getPanelCreators() {
		ReportCategory category = getCategory();
		// The permission name is the category name upper-cased; a category named 'Coverage' is
		// checked against 'COVERAGE'.
		if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) {
			return Collections.emptyList();
		}
		
		Configuration configuration = Context.getConfiguration();
		Set<String> names = configuration.findAggregationNames();
		if (names.size() == 0) 
			return Collections.emptyList();
		
		AbstractRenderer[] renderers = getRenderers();
		if (renderers.length == 0)
			return Collections.emptyList();
		
		List<PanelCreator> creators = Lists.newArrayList();
		for (AbstractRenderer each : renderers)
			creators.add(new AggregationPanelCreator(each));
		return creators;
	}

	/**
	 * Subclasses may override this to supply other renderers. getPanelCreators only requires the
	 * array to be non-empty.
	 */
	protected AbstractRenderer[] getRenderers() {
		return getCategory().getRenderers(RendererMode.AGGREGATION_OVERVIEW);
	}
	
	class AggregationPanelCreator implements PanelCreator {

		final AbstractRenderer renderer;
		
		AggregationPanelCreator(AbstractRenderer renderer) {
			this.renderer = renderer;
		}
		
		@Override
		public Panel newPanel(String id) {
			// The target tab title is turned into a tab id with Tab.title2id. getToTab is read
			// each time a panel is made.
			return new DefaultAggregationPanel(id, renderer, Tab.title2id(getToTab()));
		}
		
	}
	
	@Override
	public int getOrder() {
		return getCategory().getOrder();
	}
}
