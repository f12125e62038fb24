/*
 * Registers the changes plugin's extensions: the recorder and statistics provider, build tabs, a
 * REST resource, a comment transformer, gadgets and aggregation support. The build overview and
 * the summary appear only when the user holds ACCESS_BUILD_CHANGES and the build's changesets
 * table has at least one row. The aggregation overview links to the aggregation statistics tab by
 * turning CHANGES_AGGREGATION_STATS_TAB into a tab id, and that tab uses the same constant as its
 * title. The report category itself is created as a ChangesCategory.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.aggregation.ChangesAggregationOverviewGadget;
import com.welremex.quickbuild.plugin.report.changes.aggregation.ChangesAggregationStatsGadget;
import com.welremex.quickbuild.plugin.report.changes.aggregation.ChangesAggregator;
import com.welremex.quickbuild.plugin.report.changes.contribution.ChangesBuildTab;
import com.welremex.quickbuild.plugin.report.changes.contribution.ChangesStatisticsTab;
import com.welremex.quickbuild.plugin.report.changes.gadget.CommitStatsGadget;
import com.welremex.quickbuild.plugin.report.changes.gadget.LatestCommitsGadget;
import com.welremex.quickbuild.plugin.report.changes.generator.ChangesStatsProvider;
import com.welremex.quickbuild.plugin.report.changes.generator.DefaultChangesRecorder;
import com.welremex.quickbuild.plugin.report.changes.localchanges.LocalChangesBuildTabContribution;
import com.welremex.quickbuild.plugin.report.changes.rest.ChangesResource;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.gadget.ReportGadgetProvider;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryBuildOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.ReportSummaryContribution;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.HashSet;
import java.util.Set;

public class ChangesPlugin extends AbstractReportPlugin {

	/**
	 * Title of the aggregated statistics tab; ChangesAggregationStatsGadget links to it by name.
	 */
	static final String CHANGES_AGGREGATION_STATS_TAB = "Changes Aggregation";

	/**
	 * Anonymous contributions reach the category through getReportCategory on this plugin
	 * instance, so each one shares the category that createCategory builds.
	 */
	public Object[] getExtensions() {
		return new Object[] {
				new DefaultChangesRecorder(),
				new ChangesStatsProvider(),
				
				// add build tab contributions
				new LocalChangesBuildTabContribution(),
				new ChangesBuildTab(),				
				new ChangesStatisticsTab(),
				new CategoryBuildOverview() {
					
					protected ReportCategory getCategory() {
						return ChangesPlugin.this.getReportCategory();
					}
					
					public boolean isApplicable() {
						// Permission is checked first, so users without access never trigger the
						// row count, which opens the category database.
						if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
							return false;
						
						// The overview uses the build currently in context, not a build passed in.
						return ChangesHelper.getChangeCount(Context.getBuild()) > 0;
					}
				},
				
				// add REST resources
				new RestResourceContribution() {
					
					public Set<Class<?>> getResourceClasses() {
						Set<Class<?>> classes = new HashSet<Class<?>>();
						classes.add(ChangesResource.class);
						return classes;
					}
				},
				
				// add summary tab contributions
				new ReportSummaryContribution() {
					
					protected ReportCategory getCategory() {
						return ChangesPlugin.this.getReportCategory();
					}

					public boolean isApplicable(Build build) {
						// Here the permission is checked against the given build's configuration
						// rather than the current context.
						if (!SecurityHelper.hasPermission(build.getConfiguration(), 
								ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
							return false;
						
						return ChangesHelper.getChangeCount(build) > 0;
					}
				},
				
				new DefaultCommentTransformer(),
				new GadgetProvider() {
					
					public Class<? extends Gadget> getGadgetClass() {
						return LatestCommitsGadget.class;
					}
				},
				new GadgetProvider() {
					
					public Class<? extends Gadget> getGadgetClass() {
						return CommitStatsGadget.class;
					}
				},
				
				// aggregation support
				new AggregationSupport() {
					
					public Class<? extends Aggregation> getAggregationClass() {
						return ChangesAggregator.class;
					}
					
					// Removing a configuration's aggregations deletes every aggregation report set
					// that the category holds for it.
					public void cleanupAggregations(Configuration configuration) {
						ReportCategory category = ChangesPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(configuration);
					}
				},
				
				new CategoryAggregationOverview() {

					protected ReportCategory getCategory() {
						return ChangesPlugin.this.getReportCategory();
					}
					
					protected String getToTab() {
						// The id must match the id derived from the tab title below; changing
						// either side alone breaks the link.
						return Tab.title2id(CHANGES_AGGREGATION_STATS_TAB);
					}
				},
				
				new CategoryAggregationStatsTab() {

					private static final long serialVersionUID = 1L;

					protected String getTitle() {
						return CHANGES_AGGREGATION_STATS_TAB;
					}

					public ReportCategory getCategory() {
						return ChangesPlugin.this.getReportCategory();
					}

					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// Matches the exact class, so subclasses of ChangesAggregator are not
						// shown in this tab.
						return aggregation.getClass() == ChangesAggregator.class;
					}
				},
				
				new ReportGadgetProvider(ChangesAggregationOverviewGadget.class),
				new ReportGadgetProvider(ChangesAggregationStatsGadget.class)
			}; 
	}

	protected Object[] getAggregationSupport() {
		// Returns no objects; the aggregation support is registered through getExtensions instead.
		return new Object[] {
		};
	}
	
	public Class<?> getConfigurationSettingClass() {
		return GenericTransformerSetting.class;
	}
	
	protected Class<? extends Step> getPublishStepClass() {
		// No publish step is supplied; reports are filled from SCM data instead.
		return null;
	}
	
	protected ReportCategory createCategory() {
		return new ChangesCategory();
	}

	public PluginCategory getCategory() {
		return PluginCategory.SYSTEM;
	}
}
