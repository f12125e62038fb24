/*
 * Tab that renders one report renderer for the current configuration. It carries the report set
 * and filter over from the session only while the user stays on the same configuration and
 * category.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.SessionData;

import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.hibernate.internal.util.compare.EqualsHelper;

public class BuildReportTab extends ReportTab{
	
	private final AbstractRenderer renderer;
	
	public BuildReportTab(AbstractRenderer renderer) {
		super(renderer.getTitle());
		this.renderer = renderer;
	}

	/**
	 * Builds a fresh RendererContext and decides from SessionData whether to reuse the earlier
	 * report set and filter. It then records the current configuration and category so the next
	 * call can compare against them.
	 */
	public Panel getPanel(String id, Map<String, String> params) {
		RendererContext context = new RendererContext();
		
		// check if the configuration or category has been changed
		SessionData data = SessionData.get();
		
		Long oldConfigurationId = data.getConfigurationId();
		Long currentConfigurationId = Context.getConfiguration().getId();
		
		String oldCategoryId = data.getCurrentCategoryId();
		String currentCategoryId = renderer.getCategory().getId();

		// if we are in the different configuration, we will clear all filters, selected filters
		// since we will display totally different data.
		if ((oldConfigurationId != null) && !EqualsHelper.equals(oldConfigurationId, currentConfigurationId)) {
			data.clear();
		} else if (currentCategoryId.equalsIgnoreCase(oldCategoryId)) {
			ReportFilter filter = data.getFilter();
			if (filter != null) filter.setMatchExpression(null);
			
			context.setReportSet(data.getCurrentReportSet());
			context.setReportFilter(filter);
		} else {
			data.clear();
		}
		
		// These are written after the comparison so the next call sees this tab's configuration
		// and category as the old values.
		data.setConfigurationId(currentConfigurationId);
		data.setCurrentCategoryId(currentCategoryId);
		
		return renderer.render(id, new Model(context));
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

}
