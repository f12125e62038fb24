/*
 * Shows a lite dashboard: a tree table of configurations with a build-count column and a
 * latest-build column. Its expand and collapse state is kept in the web session. Each tree cell
 * has a status panel, a link to the configuration overview, and a run link. The run link either
 * requests a build at once or, if the configuration has prompt fields, opens LiteBuildOptionEdit,
 * which comes back to a new dashboard. The whole page refreshes over Ajax at the system's
 * auto-refresh interval.
 */
package com.welremex.quickbuild.web.page.lite;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.configuration.ConfigurationStatusPanel;
import com.welremex.quickbuild.web.component.configuration.ConfigurationTreeTable;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.build.HistoryBuildsPage;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class LiteDashboardPage extends BasePage {
	
	/**
	 * The page parameters are not read; all content comes from the session, the caches and the
	 * entity managers.
	 */
	public LiteDashboardPage(PageParameters params) {
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Columns shown after the tree column, in the order added: the build count first, then the
		// latest build.
		List<TreeTableColumn> additionalColumns = new ArrayList<>();
		additionalColumns.add(new TreeTableColumn() {

			@Override
			public Component newCell(String componentId, Serializable rowKey) {
				// Row keys of this tree table are configuration ids, hence the cast to Long.
				final Long configurationId = (Long) rowKey;
				
				Fragment fragment = new Fragment(componentId, "historyFrag", LiteDashboardPage.this);
				Link<?> link = new BookmarkablePageLink<Void>("link", 
						HistoryBuildsPage.class, HistoryBuildsPage.params4(configurationId, null));

				// The label starts with the cached history count, and after that the refresh
				// behavior swaps its model instead of building a new label.
				final Label label = new Label("label", new Model<Long>(CacheManager.instance.getHistoryCount(configurationId)));
				label.add(new RefreshBehavior() {

					@Override
					public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
						// The count is compared with the label's current model; e.g. a label
						// showing 12 when the cache now holds 13 gets a model of 13 and returns
						// true so it is redrawn, while an equal count returns false and nothing is
						// redrawn.
						Long historyCount = CacheManager.instance.getHistoryCount(configurationId);
						if (!historyCount.equals(label.getDefaultModelObject())) {
							label.setDefaultModel(new Model<>(historyCount));
							return true;
						} else {
							return false;
						}
					}
					
				});
				
				link.add(label);
				fragment.add(link);
				
				return fragment;
			}

			@Override
			public Component newHeader(String componentId) {
				return new Label(componentId, "#Builds");
			}
			
		});
		additionalColumns.add(new TreeTableColumn() {

			@Override
			public Component newHeader(String componentId) {
				return new Label(componentId, "Latest build");
			}

			@Override
			public Component newCell(String componentId, final Serializable rowKey) {
				// A detachable model fetches the latest build from the cache each time it is
				// rendered and drops it after the request, so the panel tracks new builds without
				// storing the build in the page.
				return new BuildInfoPanel(componentId, new LoadableDetachableModel<Build>() {

					@Override
					protected Build load() {
						return CacheManager.instance.getLatestBuild((Long) rowKey);
					}
					
				}).liteMode(true);
			}
			
		});
		
		TreeTableColumn treeColumn = new TreeTableColumn() {

			@Override
			public Component newCell(String id, Serializable rowKey) {
				final Long configurationId = (Long) rowKey;
				// Loaded once to build the cell, while the run link's handlers load it again by id
				// on each request so they see its current state.
				final Configuration configuration = ConfigurationManager.instance.load(configurationId);
				
				Fragment fragment = new Fragment(id, "nodeFrag", LiteDashboardPage.this);
				fragment.add(new ConfigurationStatusPanel("status", configuration.getId()));
				BookmarkablePageLink<?> link = new BookmarkablePageLink<Void>("link", 
						ConfigurationOverview.class, ConfigurationPage.params4(configuration.getId()));
				
				// show the full path when the parent is not accessible
				Label label;
				// A configuration whose parent the user cannot see is labelled with its full path,
				// so it can still be placed in the tree; top-level and visible-parent rows show
				// just the name.
				if (configuration.getParent() == null || SecurityHelper.hasPermission(configuration.getParent()))
					label = new Label("label", configuration.getName());
				else
					label = new Label("label", configuration.getPathName());
			    
				label.setRenderBodyOnly(true);
			    link.add(label);
			    fragment.add(link);
		    
			    fragment.add(new Link<Void>("run") {

					@Override
					public void onClick() {
						Configuration configuration = ConfigurationManager.instance.load(configurationId);
						
						// If the prompt bean has prompt fields, the values are asked for first;
						// the PageBack given sends the user to a new dashboard when that page is
						// done.
						if (VariableBeanHelper.hasPromptFields(configuration.getVariablePromptBeanClass())) {
							setResponsePage(new LiteBuildOptionEdit(configurationId, new PageBack() {
								
								@Override
								public void go() {
									setResponsePage(LiteDashboardPage.class);
								}
								
							}));
						} else {
							// The no-prompt path requests the build at once and reports its result
							// in the same way LiteBuildOptionEdit does.
							BuildRequest request = new BuildRequest();
							request.setConfigurationId(configurationId);
							request.setRespectBuildCondition(false);
							RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
							
							if (result.getRequestId() != null) {
								if (configuration.findAuditBuildRequest())
									AuditManager.instance.audit(configuration, "Build was requested via lite GUI.");
								getSession().info("Build request has been queued.");
							} else if (NumberUtils.isNumber(result.getRejectReason())) {
								getSession().warn("Pre-queue script returns status code: " + result.getRejectReason());
							} else {
								getSession().warn(result.getRejectReason());
							}
							// This path always ends on a new dashboard, which shows the session
							// message just set.
							setResponsePage(LiteDashboardPage.class);
						}
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						Configuration configuration = ConfigurationManager.instance.load(configurationId);
						// The link is hidden for a disabled configuration or for a user without
						// the RUN_BUILD permission on it, and this is checked again on each
						// render.
						setVisible(!configuration.isDisabled() 
								&& SecurityHelper.hasPermission(Context.getUser(), configuration, ConfigurationPermission.RUN_BUILD.name()));
					}
			    	
			    });
			    
			    return fragment;
			}

			@Override
			public Component newHeader(String componentId) {
				Fragment fragment = new Fragment(componentId, "headerFrag", LiteDashboardPage.this);
				
				fragment.add(new Link<Void>("expand") {

					@Override
					public void onClick() {
						// Expanding the parent of every configuration in the page's configuration
						// map opens every node that has children; configurations with no parent
						// are only skipped as children.
						for (Configuration configuration: BasePage.get().getConfigurations().values()) {
							if (configuration.getParent() != null)
								LiteDashboardPage.this.getState().setExpanded(configuration.getParent().getId(), true);
						}
					}
					
					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.isExpandAllAllowed());
					}
					
				});
				fragment.add(new Link<Void>("collapse") {

					@Override
					public void onClick() {
						// Collapse marks every configuration in the map as not expanded, including
						// any top-level one.
						for (Configuration configuration: BasePage.get().getConfigurations().values())
							LiteDashboardPage.this.getState().setExpanded(configuration.getId(), false);
					}
					
				});
				
				return fragment;
			}
		};
		
		// The table starts at the root configuration and gets its expand state through getState,
		// so the state outlives this page.
		add(new ConfigurationTreeTable("treeTable", Configuration.ROOT_ID, true, getState(), treeColumn, 
				additionalColumns.toArray(new TreeTableColumn[additionalColumns.size()])));
	}
	
    /**
     * Each call returns a new wrapper, but every wrapper reads and writes the same tree view state
     * in the current web session.
     */
    private TreeState getState() {
		return new TreeState() {

			@Override
			public boolean isExpanded(Serializable nodeKey) {
				return WebSession.get().getConfigurationTreeViewState().isExpanded(nodeKey);
			}

			@Override
			public void setExpanded(Serializable nodeKey, boolean expanded) {
				WebSession.get().getConfigurationTreeViewState().setExpanded(nodeKey, expanded);
			}
			
		};
	}

	@Override
	protected int getAjaxRefreshInterval() {
		// The setting is in seconds and Wicket needs milliseconds; e.g. 30 becomes 30000.
		return CacheManager.instance.getSystemSetting().getAutoRefreshInterval() * 1000;
	}
    
}
