package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import org.apache.wicket.Page;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A link from a row of the aggregation overview to the statistics tab of the configuration the
 * row aggregates (its "configurationId" column), filtered as the item says.
 */
public class AggregationOverviewRedirectLinkItem extends RedirectLinkItem {

	private static final long serialVersionUID = 1L;

	public AggregationOverviewRedirectLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "AGGREGATION_OVERVIEW_REDIRECT_LINK";
	}

	@Override
	protected Class<? extends Page> getTargetPage() {
		return StatisticsPage.class;
	}

	@Override
	protected PageParameters getTargetParameters(ItemContext context) {
		Long configurationId = context.getDataRow().getLong("configurationId");
		if (configurationId == null)
			configurationId = context.getConfiguration().getId();
		return StatisticsPage.params4(configurationId, getTabIds());
	}

}
