/*
 * Base for tracker plugins: subclasses supply the tracker, its issue category and the setting
 * class, and this class assembles the extensions the plugin contributes. Build-level contributions
 * are added only when the tracker applies to the current configuration: a build listener, a build
 * tab and summary, and a statistics provider. The tab and summary are also gated on the
 * view-issues permission.
 */
package com.welremex.quickbuild.plugin.tracker.core;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryBuildTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.core.contribution.IssueStatisticsProvider;
import com.welremex.quickbuild.plugin.tracker.core.contribution.IssuesBuildListener;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.model.AbstractReadOnlyModel;

public abstract class AbstractTrackerPlugin extends AbstractReportPlugin {
	
	public abstract IssueTracker createTracker();
	
	protected abstract IssueCategory createCategory();
	
	/**
	 * Get the setting class for global configuration.
	 */
	public abstract Class<?> getConfigurationSettingClass();
	
	/**
	 * The tracker created here only decides which extensions apply. The build listener calls
	 * createTracker again on each getTracker call.
	 */
	public Object[] getExtensions() {
		List<Object> extensions = new ArrayList<Object>();
		IssueTracker tracker = createTracker();
		
		addExtension(extensions, tracker);
		addExtension(extensions, getRestContribution());
		
		// A null tracker, or one without a setting for the current configuration, gets only the
		// tracker, REST, gadget and extra extensions.
		if(tracker!=null&&tracker.isApplicable()) {
			extensions.add(createIssuesBuildListener());
			if(SecurityHelper.hasPermission(TrackerCorePlugin.VIEW_ISSUES_PERMISSION)) {
				extensions.add(getBuildTabContribution());
				extensions.add(getBuildSummaryContribution());
			}
			extensions.add(new IssueStatisticsProvider() {
				@Override
				protected ReportCategory getCategory() {
					return getReportCategory();
				}});
		}
		extensions.addAll(getGadgetContributions());
		// Extra extensions from subclasses are appended last; a null or empty array adds none.
		Object[] extras = getExtraExtensions();
		if (extras != null && extras.length > 0)
			extensions.addAll(Arrays.asList(extras));
		return extensions.toArray(new Object[extensions.size()]);
	}
	
	protected BuildTabContribution getBuildTabContribution() {
		return new CategoryBuildTab() {
			
			private static final long serialVersionUID = 1L;

			protected ReportCategory getCategory() {
				return getReportCategory();
			}
			
			protected GroupingTab createGroupingTab(List<Tab> children) {
				return new GroupingTab(Tab.title2id(getReportCategory().getName()), new AbstractReadOnlyModel<String>() {
					private static final long serialVersionUID = 1L;

					@Override
					public String getObject() {
						// The tab title is the category name with a count, such as "Issues (3)".
						// The count stays 0 when reports for the category are not shown.
						long count = 0;
						if (ReportHelper.isShowReports(getCategory()))
							count = AbstractTrackerPlugin.this.getIssueCount();
						return AbstractTrackerPlugin.this.category.getName() + " (" + count + ")";
					}
				}, children);
			}

			// The tab is checked again at render time, so users without the view-issues permission
			// do not see it, in addition to the check made when extensions are gathered.
			public boolean isApplicable() {
				return SecurityHelper.hasPermission(TrackerCorePlugin.VIEW_ISSUES_PERMISSION);
			}
			
		};
	}

	protected IssuesBuildListener createIssuesBuildListener() {
		return new IssuesBuildListener() {
			
			@Override
			protected IssueTracker getTracker() {
				return createTracker();
			}
			
			@Override
			protected ReportCategory getCategory() {
				return getReportCategory();
			}

			// Recommendation changes need no action for issues, so both callbacks are empty.
			public void buildRecommended() {
			}

			public void buildUnRecommended() {
			}
		};
	}
	
	protected Class<? extends Step> getPublishStepClass() {
		// by default, no need to publish tracker reports
		return null;
	}
	
	public PluginCategory getCategory() {
		return PluginCategory.TRACKER;
	}

	@ScriptApi("Get issues count in current build")
	public long getIssueCount() {
		// Counts issues of the build in the current context, using the plugin's report category
		// cast to IssueCategory.
		return TrackerHelper.getIssueCount((IssueCategory) getReportCategory(), Context.getBuild());
	}
	
}
