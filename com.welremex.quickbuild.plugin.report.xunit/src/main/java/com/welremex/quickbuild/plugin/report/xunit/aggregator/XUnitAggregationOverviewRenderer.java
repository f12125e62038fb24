/*
 * Aggregation table renderer for test categories; its constructor loads metadata from this class's
 * resource, and its title prefixes the capitalized category name with "Recent".
 */
package com.welremex.quickbuild.plugin.report.xunit.aggregator;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;
import com.welremex.quickbuild.util.StringUtils;

public class XUnitAggregationOverviewRenderer extends AggregationTableRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public XUnitAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	/**
	 * Uses the literal class rather than getClass, so subclasses still read this class's resource.
	 */
	protected void onInitialize() {
		// initialize meta resource
		initFromClassResource(XUnitAggregationOverviewRenderer.class);
	}

	@Override
	public String getTitle() {
		return "Recent " + StringUtils.capitalize(getCategory().getName());
	}
	
}
