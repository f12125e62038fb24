/*
 * Build page tab group for SCM changes, tied to the ChangesPlugin category. isApplicable decides
 * whether the group is shown for the current build, and createGroupingTab wraps the child tabs
 * under a title whose model computes the text again on each read.
 */
package com.welremex.quickbuild.plugin.report.changes.contribution;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryBuildTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.List;

import org.apache.wicket.model.AbstractReadOnlyModel;

public class ChangesBuildTab extends CategoryBuildTab {

	private static final long serialVersionUID = 1L;

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(ChangesPlugin.class);
	}

	@Override
	protected GroupingTab createGroupingTab(List<Tab> children) {
		return new GroupingTab(Tab.title2id(getCategory().getName()), new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				// The count stays 0 when reports of this category are hidden, so the title then
				// reads "SCM Changes (0)" without asking the build; with 7 changes shown it reads
				// "SCM Changes (7)".
				long count = 0;
				if (ReportHelper.isShowReports(getCategory()))
					count = ChangesHelper.getChangeCount(Context.getBuild());
				return "SCM Changes (" + count + ")";
			}
		}, children);
	}
	
	@Override
	public boolean isApplicable() {
		// The tab needs the build-changes access permission, at least one repository runtime on
		// the current build, and SCM change recording turned on in the configuration.
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
			return false;
		
		return !Context.getBuild().getRepositoryRuntimes().isEmpty() && Context.getConfiguration().isRecordSCMChanges();
	}

}
