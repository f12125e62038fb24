package com.welremex.quickbuild.plugin.report.xunit;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

/**
 * Builds the aggregation extensions from getAggregatorClass, getReportCategory and
 * getStatsTabName, so subclasses change aggregation behavior by overriding those three.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractTestReportPlugin extends AbstractReportPlugin {

	@Override
	protected Object[] getAggregationSupport() {
		// Without an aggregator class the plugin contributes no aggregation support, overview or
		// stats tab.
		if (getAggregatorClass() == null) {
			return new Object[]{};
		}
		return new Object[]{
				new AggregationSupport() {

					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return AbstractTestReportPlugin.this.getAggregatorClass();
					}

					@Override
					public void cleanupAggregations(Configuration project) {
						ReportCategory category = AbstractTestReportPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(project);
					}
				},
				new CategoryAggregationOverview() {
					
					@Override
					protected ReportCategory getCategory() {
						return AbstractTestReportPlugin.this.getReportCategory();
					}

					@Override
					protected String getToTab() {
						// The overview links to the tab whose id comes from the same name the
						// stats tab uses as its title, so the two always match.
						return Tab.title2id(AbstractTestReportPlugin.this.getStatsTabName());
					}
				},
				new CategoryAggregationStatsTab() {
					private static final long serialVersionUID = 1L;

					@Override
					protected String getTitle() {
						return AbstractTestReportPlugin.this.getStatsTabName();
					}

					@Override
					public ReportCategory getCategory() {
						return AbstractTestReportPlugin.this.getReportCategory();
					}

					@Override
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// True when the aggregator class is the aggregation's own class or a
						// subclass of it.
						return aggregation.getClass() == AbstractTestReportPlugin.this.getAggregatorClass();
					}
				}
			};
	}

	/**
	 * Get aggregator class.
	 * 
	 * @return the aggregator class, <code>null</code> there is no aggregation 
	 * available in this plugin
	 */
	public Class<? extends Aggregation> getAggregatorClass() {
		return null;
	}

	/**
	 * Get the aggregation stats report tab name. If this method is implemented 
	 * to return null, the 1st word of the report category name will be used.
	 * 
	 * @return the custom aggregation stats tab name, <code>null</code> to use
	 * the default report category name as tab name
	 */
	protected String getAggregationStatsTabName() {
		return null;
	}
	
	/**
	 * Get statistics tab name.
	 * 
	 * @return the tab name for the aggregation statistics
	 */
	public String getStatsTabName() {
		// Falls back to the first word of the category name when the override returns null or "".
		String tabName = null;
		if (!Strings.isNullOrEmpty(tabName = getAggregationStatsTabName())) {
			// user has defined his own tab name
			return tabName;
		} else {
			// use default tab name
			ReportCategory category = getReportCategory();
			String name = category.getName();
			// Splitting on single spaces and dropping empty pieces handles repeated or leading
			// spaces, e.g. "  Unit  Tests" gives "Unit Aggregation".
			final String array[] = Iterables.toArray(Splitter.on(' ')
					.omitEmptyStrings().split(name), String.class);
			// A category name that is empty or only spaces throws IllegalArgumentException.
			Preconditions.checkArgument(array.length > 0, 
					"Category name is invalid. Seems empty?");
			return array[0] + " Aggregation";
		}
	}

}
