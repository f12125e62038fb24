/*
 * Contributes one build overview panel for a report category, shown only when the category exists
 * and the user holds a permission named by the category's upper-cased name. getPanelCreators
 * checks isApplicable again before building anything, then wraps the first dashboard renderer in a
 * single PanelCreator. getOrder places the contribution by the category's own order.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public abstract class ReportDashboardProvider implements BuildOverviewContribution {

	/**
	 * Subclasses supply the category; null makes the contribution inapplicable and sorts it last.
	 */
	protected abstract ReportCategory getCategory();

    public boolean isApplicable() {
    	ReportCategory category = getCategory();
    	if (category == null) return false;
    	// A category named "tests" needs permission "TESTS"; getCategory is called again here, so
    	// it must keep returning a non-null category.
    	if (!SecurityHelper.hasPermission(getCategory().getName().toUpperCase())) return false;
    	
    	return true;
    }
	
	public List<PanelCreator> getPanelCreators() {
    	// This empty list is immutable, unlike the later early returns, which hand back the
    	// mutable list still empty.
    	if (!isApplicable()) return Collections.emptyList();
    	List<PanelCreator> providers = new ArrayList<PanelCreator>();
    	ReportCategory category = getCategory();
		AbstractRenderer[] renderers = category.getRenderers(RendererMode.DASHBOARD);
   		// No panel is contributed when there is no dashboard renderer, or when any one of them is
   		// not applicable.
   		if (renderers.length == 0)
   			return providers;
   		else {
   			for (AbstractRenderer renderer: renderers) {
   				if (!renderer.isApplicable()) return providers;
   			}
   		}

		// only the first dashboard renderer is shown
		final RendererContext context = new RendererContext();
		context.setLazyLoad(false);
		providers.add(new PanelCreator() {
			public Panel newPanel(String id) {
				// The one context is shared by every panel this creator builds; each call only
				// wraps it in a new model.
				return renderers[0].render(id, new Model(context));
			}
		});
		return providers;
	}

	public int getOrder() {
		// A missing category sorts last with order 999.
		if (getCategory() == null) return 999;
		return getCategory().getOrder();
	}

}
