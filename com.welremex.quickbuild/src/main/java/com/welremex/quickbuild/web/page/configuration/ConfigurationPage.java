/*
 * Abstract base page for a single configuration: it shows a breadcrumb of the configuration and
 * its ancestors, action links (run, add child, delete, copy, clone inherited settings), and a tab
 * bar built from permission checks and plugin contributions. The configuration is fetched by id
 * through a detachable model, so each request reloads it on first use and onDetach releases it.
 * The Builds tab reads a BuildsTabState that is cached in a field and stored in the web session
 * under the class's simple name. Links that switch configuration use getPageParameters(Long); when
 * that returns null, they fall back to ConfigurationOverview.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.ConfigurationTabContribution;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.WordUtils;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.ContextAware;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.menu.SettingMenuBehavior;
import com.welremex.quickbuild.web.component.CopyToClipboardLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationChooser;
import com.welremex.quickbuild.web.component.configuration.ConfigurationStatusPanel;
import com.welremex.quickbuild.web.component.icon.CssggIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.tabbedpage.DefaultTabItem;
import com.welremex.quickbuild.web.component.tabbedpage.Tab;
import com.welremex.quickbuild.web.component.tabbedpage.TabbedPage;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.page.BuildsTabState;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.build.BuildPage;
import com.welremex.quickbuild.web.page.build.HistoryBuildsPage;
import com.welremex.quickbuild.web.page.configuration.pipeline.PipelinePage;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the ContextAware source for its components: getContext wraps the shown configuration
 * in a new, unsaved Build.
 */
@SuppressWarnings("serial")
public abstract class ConfigurationPage extends MainPage implements ContextAware {

	/**
	 * Used only to log workspace cleanup failures on grid nodes.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationPage.class);
	
	/**
	 * Kept as a field so the model can reload the entity after each detach and so page parameters
	 * can be rebuilt without loading it.
	 */
	private Long configurationId;
	
	/**
	 * Loads the configuration by id on the first getObject in a request; after detach the entity
	 * is dropped rather than kept in the serialized page.
	 */
	private IModel<Configuration> configurationModel;
	
	/**
	 * Lazily filled by getBuildsTabState; null until the Builds tab or a caller first asks for it.
	 */
	private BuildsTabState buildsTabState;

    @Override
    protected boolean isAuthorized() {
        return SecurityHelper.hasPermission();
    }

    /**
     * Only stores the id and builds the model; nothing is loaded until getConfiguration is first
     * called.
     */
    protected ConfigurationPage(Long configurationId) {
		this.configurationId = configurationId;
		
		configurationModel = new LoadableDetachableModel<Configuration>() {

			@Override
			protected Configuration load() {
				return ConfigurationManager.instance.load(configurationId);
			}
			
		};
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new ListView<Configuration>("configurations", new LoadableDetachableModel<List<Configuration>>() {

			@Override
			protected List<Configuration> load() {
				// Walks parent links from the current configuration upward, then reverses the list
				// so the root comes first: for root > A > B viewed at B, it collects [B, A, root]
				// and the breadcrumb renders root, A, B.
				List<Configuration> configurations = new ArrayList<>();
				Configuration current = getConfiguration();
				while (current != null) {
					configurations.add(current);
					current = current.getParent();
				}
				Collections.reverse(configurations);
				return configurations;
			}
			
		}) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Configuration configuration = item.getModelObject();

				Link<?> link = newSwitchLink("link", configuration.getId());
				link.add(AttributeAppender.append("title", configuration.getPlainDescription()));
				// The entry for the page's own configuration is disabled, compared by id, and so
				// is any ancestor the user has no permission on; the name still shows.
				link.setEnabled(SecurityHelper.hasPermission(configuration) 
						&& !getConfiguration().getId().equals(configuration.getId()));
				
				link.add(new Label("name", configuration.getName()));
				item.add(link);

				item.add(new WebMarkupContainer("childrenSelectorTrigger") {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Checked in onConfigure, so the chooser arrow appears only while the
						// cache reports children for this breadcrumb entry.
						setVisible(CacheManager.instance.hasChildren(item.getModelObject().getId()));
					}

				}.add(new PopupBehavior() {

					@Override
					protected Component getPopup(String popupId) {
						// The chooser is rooted at this breadcrumb entry, and its expand/collapse
						// state lives in the web session, so it persists across popups and page
						// loads.
						return new ConfigurationChooser(popupId, 
								item.getModelObject().getId(), 
								false, 
								new TreeState() {
									
									@Override
									public boolean isExpanded(Serializable nodeKey) {
										return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
									}
									
									@Override
									public void setExpanded(Serializable nodeKey, boolean expanded) {
										WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);   
									}
									
								}) {

							@Override
							protected WebMarkupContainer newSelectLink(String componentId, final Configuration configuration) {
								// Picking a configuration goes through newSwitchLink, so the user
								// stays on the same kind of page where parameters allow.
								WebMarkupContainer link = newSwitchLink(componentId, configuration.getId());
								link.add(AttributeAppender.append("title", configuration.getPlainDescription()));
								return link;
							}

							@Override
							protected boolean isRevealLinkVisible() {
								return true;
							}
							
						};
					}
				}.hoverMode(true)));
				
			}
			
		});
		
		add(new ConfigurationStatusPanel("configurationStatus", getConfigurationId()));
		
		// The path is read once at initialization and wrapped in a static model.
		CopyToClipboardLink copyToClipboard = new CopyToClipboardLink("copyToClipboard", Model.of(getConfiguration().getPathName()));
		copyToClipboard.add(new SvgIcon("icon", CssggIcon.clipboard));
		add(copyToClipboard);
		
		add(new Link<Void>("run") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden on BuildOptionEdit pages, for disabled configurations, and for users
				// without RUN_BUILD permission.
				setVisible(!(getPage() instanceof BuildOptionEdit) 
						&& !getConfiguration().isDisabled() 
						&& SecurityHelper.hasPermission(ConfigurationPermission.RUN_BUILD.name()));
			}

			@Override
			public void onClick() {
				// When the prompt bean has prompt fields, the user is sent to BuildOptionEdit to
				// fill them in; its PageBack returns to the overview if the originating page is a
				// BuildOptionEdit, and otherwise to the same page class with the current
				// parameters.
				if (VariableBeanHelper.hasPromptFields(getConfiguration().getVariablePromptBeanClass())) {
					setResponsePage(new BuildOptionEdit(
							getConfigurationId(), new PageBack() {
								
								@Override
								public void go() {
									if (ConfigurationPage.this instanceof BuildOptionEdit)
										setResponsePage(ConfigurationOverview.class, params4(getConfigurationId()));
									else
										setResponsePage(ConfigurationPage.this.getClass(), getPageParameters());
								}
								
							}));
				} else {
					// Without prompts, the build is requested right away, with the build condition
					// explicitly not respected.
					BuildRequest request = new BuildRequest();
					request.setConfigurationId(getConfiguration().getId());
					request.setRespectBuildCondition(false);
					RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
					// A non-null request id means the request was queued; an audit entry is
					// written only when the configuration's findAuditBuildRequest returns true.
					if (result.getRequestId() != null) {
						if (getConfiguration().findAuditBuildRequest())
							AuditManager.instance.audit(getConfiguration(), "Build was requested.");
						getSession().info("Build request has been queued.");
					} else if (NumberUtils.isNumber(result.getRejectReason())) {
						getSession().warn("Pre-queue script returns status code: " + result.getRejectReason());
					} else {
						getSession().warn(result.getRejectReason());
					}
					// Every direct request, whether accepted or rejected, ends on the overview;
					// the messages travel in the session.
					setResponsePage(ConfigurationOverview.class, ConfigurationOverview.params4(getConfigurationId()));
				}
			}
			
		});

		add(new Link<Void>("addConfiguration") {

			@Override
			public void onClick() {
				// The new child is only built in memory with the current configuration as parent;
				// the settings page receives it, and its PageBack returns to this page class for
				// the current id.
				Configuration configuration = new Configuration(true);
				configuration.setParent(getConfiguration());
				setResponsePage(new ConfigurationSettingPage(configuration, 
					null, new PageBack() {
						
						@Override
						public void go() {
							setResponsePage(ConfigurationPage.this.getClass(), 
									getPageParameters(getConfigurationId()));
						}
						
					}));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ADD_CHILDREN.name()));
			}
			
		});
		
		Link<?> link = new Link<Void>("deleteConfiguration") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The root has no delete link; for other configurations the DELETE_CHILDREN
				// permission is checked on the parent, not on the configuration itself.
				if (getConfiguration().isRoot())
					setVisible(false);
				else 
					setVisible(SecurityHelper.hasPermission(getConfiguration().getParent(), ConfigurationPermission.DELETE_CHILDREN.name()));
			}

			@Override
			public void onClick() {
				Configuration configuration = getConfiguration();
				
				final Configuration parent = configuration.getParent();
				// Parent is null only for the root, whose link is hidden; for it a click does
				// nothing, not even a redirect.
				if (parent != null) {
					Configuration blocking = null;
					// Scans the requests from getBuildRequests(null), skipping any whose
					// configuration no longer resolves; the first one whose inherit distance to
					// this configuration isn't -1 blocks deletion, and the scan stops there.
					for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
						Configuration requestConfiguration = ConfigurationManager.instance.get(request.getConfigurationId());
						if (requestConfiguration != null && requestConfiguration.getInheritDistance(configuration) != -1) {
							blocking = requestConfiguration;
							break;
						}					
					}
					
					if (blocking != null) {
						getSession().warn("There are waiting or processing build requests for configuration '" + blocking + "'. "
								+ "Please cancel them first.");
					} else {
						ConfigurationManager.instance.delete(configuration);
						AuditManager.instance.audit("Configuration", "Configuration '" + configuration.getPathName() + "' was deleted.");
					}

					// After either outcome the user lands on the parent, on this page class if
					// parameters are available for it, otherwise on its overview.
					PageParameters params = getPageParameters(parent.getId());
					if (params != null)
						setResponsePage(ConfigurationPage.this.getClass(), params);
					else
						setResponsePage(ConfigurationOverview.class, params4(parent.getId()));
				}
			}
			
		};
		add(link);
		// The confirmation text includes the path as read at initialization.
		link.add(new ConfirmBehavior(
				"This will delete configuration '" + getConfiguration().getPathName() 
				+ "' and all its descendent configurations, including all build artifacts "
				+ "and reports under them. Do you really want to continue?"));
		
		add(new WebMarkupContainer("copyConfiguration").add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// The copy target chooser starts at the root configuration, regardless of which
				// configuration is shown.
				return new ConfigurationChooser(componentId, Configuration.ROOT_ID, true, new TreeState() {
					
					@Override
					public boolean isExpanded(Serializable nodeKey) {
						return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
					}
					
					@Override
					public void setExpanded(Serializable nodeKey, boolean expanded) {
						WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);
					}
					
				}) {

					@Override
					protected WebMarkupContainer newSelectLink(String componentId, final Configuration selected) {
						return new Link<Void>(componentId) {

							@Override
							public void onClick() {
								// Permission to add children is checked on the chosen target at
								// click time; without it the session gets an error and the page
								// stays.
								if (SecurityHelper.hasPermission(selected, ConfigurationPermission.ADD_CHILDREN.name())) {
									// The copy is taken from Context.getConfiguration(), its error
									// message cleared and its parent set to the target; the
									// settings page also receives that source's id alongside the
									// unsaved copy.
									Configuration copy = ConfigurationManager.instance.copyAsNew(Context.getConfiguration(), false);
									copy.setErrorMessage(null);
									copy.setParent(selected);
									setResponsePage(new ConfigurationSettingPage(copy, Context.getConfiguration().getId(), new PageBack() {
										
										@Override
										public void go() {
											setResponsePage(ConfigurationPage.this.getClass(), 
													getPageParameters(getConfigurationId()));
										}
										
									}));
								} else {
									Session.get().error("You do not have permission to add children "
											+ "under this configuration");
								}
							}
							
						};
					}
					
				};
			}
			
		}));
		
		add(new Link<Void>("cloneSettings") {

			@Override
			public void onClick() {
				Configuration configuration = getConfiguration();
				
				// Each of the three collections is fetched from the find method before the own
				// collection is cleared, so clearing cannot change what is copied back; the audit
				// text describes these results as inherited entries.
				Map<String, Repository<?>> repositories = configuration.findRepositories();
				configuration.getRepositoryDOMs().clear();
				// Repositories are stored as versioned documents keyed by name, so a later entry
				// with the same name overwrites an earlier one.
				for (Repository<?> repository: repositories.values()) 
					configuration.getRepositoryDOMs().put(repository.getName(), VersionedDocument.fromBean(repository));

				Map<String, Step> steps = configuration.findSteps();
				configuration.getStepDOMs().clear();
				for (Step step: steps.values()) 
					configuration.getStepDOMs().put(step.getName(), VersionedDocument.fromBean(step));

				List<Variable> variables = configuration.findVariables();
				configuration.getVariables().clear();
				for (Variable variable: variables) 
					configuration.getVariables().add(variable);
				
				// A single save persists all three rewritten collections; the click then
				// re-renders the current page.
				ConfigurationManager.instance.save(configuration);
				AuditManager.instance.audit(configuration, "Inherited steps/repositories/variables are cloned.");
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.EDIT_SETTINGS.name()));
			}
			
		}.add(new ConfirmBehavior("Do you really want to clone inherited steps, repositories and variables?")));
		
		// The tab list is built once at initialization, so a permission change takes effect only
		// on a newly created page; the titles "Builds" and "Workspace" are matched in
		// renderTabItem.
		List<Tab> tabs = new ArrayList<>();
		if (SecurityHelper.hasPermission())
			tabs.add(new Tab("Configuration Overview", ConfigurationOverview.class, ConfigurationOverview.class));
		if (SecurityHelper.hasPermission())
			tabs.add(new Tab("Builds", BuildPage.class, HistoryBuildsPage.class));
		if (SecurityHelper.hasPermission())
			tabs.add(new Tab("Pipelines", PipelinePage.class));
		if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STATISTICS.name()))
			tabs.add(new Tab("Statistics", StatisticsPage.class));
		if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_WORKSPACE.name()))
			tabs.add(new Tab("Workspace", WorkspacePage.class));
		if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STORAGE.name()))
			tabs.add(new Tab("Storage", StoragePage.class));
		if (SecurityHelper.hasPermission())
			tabs.add(new Tab("Children", ChildrenPage.class));
		if (SecurityHelper.isAdmin())
			tabs.add(new Tab("Authorized Groups", AuthorizedGroupsPage.class));
		if (SecurityHelper.hasPermission(ConfigurationPermission.VIEW_AUDIT_LOG.name()))
			tabs.add(new Tab("Audit Log", AuditLogPage.class));
		
		List<ConfigurationTabContribution> tabContributions = new ArrayList<>();
		for (ConfigurationTabContribution contribution: PluginManager.instance.getExtensions(ConfigurationTabContribution.class)) 
			tabContributions.add(contribution);
		
		// Contributions are sorted by ascending order, so orders 20 and 10 place the order-10 tabs
		// first; Collections.sort is stable, so equal orders keep the extension list's order.
		Collections.sort(tabContributions, new Comparator<ConfigurationTabContribution>() {

			@Override
			public int compare(ConfigurationTabContribution contribution1, ConfigurationTabContribution contribution2) {
				return contribution1.getOrder() - contribution2.getOrder();
			}
			
		});
		
		for (ConfigurationTabContribution contribution: tabContributions)
			tabs.addAll(contribution.getTabs());
		
		add(new TabbedPage("configurationTab", tabs) {

			@Override
			protected void renderTabItem(ListItem<Tab> item, String componentId, final Tab tab) {
				// Tabs are matched by their title string; any other title gets the default tab
				// item.
				if (tab.getTitle().equals("Builds")) {
					Fragment fragment = new Fragment(componentId, "buildsTabFrag", ConfigurationPage.this);
					
					BuildsTabState state = getBuildsTabState();
					Link<Void> tabLink;
					// The tab link goes to a specific build id if one is set; otherwise an empty
					// allWhich opens the full history, a non-empty one such as "failed" is
					// upper-cased into a status filter, and with neither set it opens BuildPage
					// for buildIdOrVersion.
					Long buildId = state.getBuildId();
					if (buildId != null) {
						tabLink = new BookmarkablePageLink<Void>("link", BuildPage.class, BuildPage.params4(buildId));
					} else {
						String allWhich = state.getAllWhich();
						if (allWhich != null) {
							if (allWhich.length() == 0) {
								tabLink = new BookmarkablePageLink<Void>("link", HistoryBuildsPage.class, 
										HistoryBuildsPage.params4(getConfigurationId())); 
							} else {
								PageParameters params = HistoryBuildsPage.params4(getConfigurationId(), Build.Status.valueOf(allWhich.toUpperCase()));
								tabLink = new BookmarkablePageLink<Void>("link", HistoryBuildsPage.class, params);
							}
						} else {
							tabLink = new BookmarkablePageLink<Void>("link", BuildPage.class, 
									BuildPage.params4(getConfigurationId(), state.getBuildIdOrVersion()));
						}
					}
					
					// The label model rereads the state on every render, in the order build id,
					// latestWhich, allWhich, then version; for example latestWhich "successful"
					// shows "Latest Successful Build".
					tabLink.add(new Label("title", new AbstractReadOnlyModel<Object>() {

						@Override
						public Object getObject() {
							BuildsTabState state = getBuildsTabState();
							
							Long buildId = state.getBuildId();
							if (buildId != null) 
								return "Build (id:" + buildId + ")";

							String latestWhich = state.getLatestWhich();
							if (latestWhich != null)
								return WordUtils.capitalizeFully("latest " + latestWhich) + " Build"; 

							String allWhich = state.getAllWhich();
							if (allWhich != null) 
								return WordUtils.capitalizeFully("all " + allWhich) +" Builds"; 
							
							return "Build (version:" + state.getBuildIdOrVersion() + ")";
						}
						
					}));
					// The markup id is needed so the chooser popup can align itself to this link.
					tabLink.setOutputMarkupId(true);
					fragment.add(tabLink);
					
					fragment.add(new WebMarkupContainer("chooserTrigger").add(new PopupBehavior() {

						@Override
						protected Component getPopup(String componentId) {
							// The popup offers latest, latest finished and latest per status, then
							// all builds and all builds per status, with one entry for each
							// Build.Status value.
							Fragment fragment = new Fragment(componentId, "buildChooserFrag", ConfigurationPage.this);
							
							fragment.add(new BookmarkablePageLink<Void>("latest", 
									BuildPage.class, BuildPage.params4(getConfigurationId(), "latest")));
							
							fragment.add(new BookmarkablePageLink<Void>("latestFinished", 
									BuildPage.class, BuildPage.params4(getConfigurationId(), "latest_finished")));
							
							fragment.add(new ListView<Build.Status>("latestStatusChoices", 
									Arrays.asList(Build.Status.values())) {

								@Override
								protected void populateItem(ListItem<Build.Status> item) {
									Build.Status status = item.getModelObject();
									
									Link<Void> link = new BookmarkablePageLink<Void>("link", BuildPage.class, 
											BuildPage.params4(getConfigurationId(), Build.version4latest(status)));
									
									link.add(new Label("label", WordUtils.capitalize("latest") 
											+ " " + WordUtils.capitalize(status.name().toLowerCase()) + " Build"));
									
									item.add(link);
								}
								
							});
							
							// The cast to Build.Status selects the two-argument params4 overload,
							// called with a null status.
							fragment.add(new BookmarkablePageLink<Void>("all", 
									HistoryBuildsPage.class, HistoryBuildsPage.params4(getConfigurationId(), (Build.Status)null)));
							
							fragment.add(new ListView<Build.Status>("allStatusChoices", 
									Arrays.asList(Build.Status.values())) {

								@Override
								protected void populateItem(ListItem<Build.Status> item) {
									Build.Status status = item.getModelObject();
									
									Link<Void> link = new BookmarkablePageLink<Void>("link", 
											HistoryBuildsPage.class, HistoryBuildsPage.params4(getConfigurationId(), status));
									
									link.add(new Label("label", WordUtils.capitalize("all " 
											+ status.name().toLowerCase()) + " Builds"));
									
									item.add(link);
								}
								
							});
							
							return fragment;
						}
						
					}.hoverMode(true).alignment(new PopupBehavior.Alignment(tabLink.getMarkupId()))));
					item.add(fragment);
				} else if (tab.getTitle().equals("Workspace")) {
					Fragment fragment = new Fragment(componentId, "workspaceTabFrag", ConfigurationPage.this);
					Link<?> tabLink = new BookmarkablePageLink<Void>("link", WorkspacePage.class, params4(getConfigurationId()));
					fragment.add(tabLink);
					tabLink.add(new Label("title", tab.getTitle()));
					
					Link<?> link = new Link<Void>("clean") {

						@Override
						public void onClick() {
							// Hibernate.initialize makes sure the configuration is fully loaded
							// before it is passed to each node; a failure on one node is logged
							// and reported, and the loop still goes on to the rest.
							boolean errorFound = false;
							Hibernate.initialize(getConfiguration());
							for (GridNode node: Grid.instance.getAllNodes()) {
								try {
									node.cleanWorkspace(getConfiguration());
								} catch (Exception e) {
									logger.error("Error cleaning up workspace on node '" + node.getAddress() + "'.", e);
									errorFound = true;
									getSession().error("Failed to clean up workspace on node '" 
											+ node.getAddress() + "'. The most probable reason is that some "
											+ "processes are currently accessing the workspace. "
											+ "Check server log for details.");
								}
							}
							// The audit entry is written even when some nodes failed; the page is
							// reloaded only when already on the workspace page, and the success
							// message only appears with no errors.
							AuditManager.instance.audit(getConfiguration(), "Workspaces on all nodes were cleaned up.");
							if (getPage() instanceof WorkspacePage) 
								setResponsePage(WorkspacePage.class, params4(getConfigurationId()));
							if (!errorFound)
								getSession().info("Workspaces on all active nodes have been cleaned up.");
						}

						@Override
						protected void onConfigure() {
							super.onConfigure();
							setVisible(SecurityHelper.hasPermission(ConfigurationPermission.CLEAN_WORKSPACE.name()));
						}
						
					};
					fragment.add(link);
					
					link.add(new ConfirmBehavior("Do you really want to clean workspaces on all active nodes for current configuration?"));
					
					item.add(fragment);
				} else {
					item.add(new DefaultTabItem(componentId, tab) {

						@Override
						protected Link<?> newLink(String linkId, @SuppressWarnings("rawtypes") Class<? extends Page> pageClass) {
							// Default tabs get the configuration id as indexed parameter 0, the
							// same layout params4 produces.
							PageParameters params = new PageParameters();
							params.set(0, getConfigurationId());
							return new BookmarkablePageLink<Void>(linkId, pageClass, params);
						}

					});
				}
			}
			
		});
		
		add(new WebMarkupContainer("settingMenuTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();

				// The settings menu trigger is visible exactly when the user has ACCESS_SETTINGS
				// permission.
				if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_SETTINGS.name()))
					setVisible(false);
				else
					setVisible(true);
			}

		}.add(new SettingMenuBehavior(getConfigurationId()).hoverMode(true)));
	}
	
	public Long getConfigurationId() {
		return configurationId;
	}
	
	public Configuration getConfiguration() {
		// The model loads the entity once per request and returns the same instance until the page
		// detaches.
		return configurationModel.getObject();
	}

	@Override
	public Build getContext() {
		// The Build is new and carries only the configuration, giving context-aware components a
		// configuration without a real build.
		Build context = new Build();
		context.setConfiguration(getConfiguration());
		return context;
	}

    /**
     * Puts the id as the first indexed parameter, so configuration 42 maps to a URL segment of 42.
     */
    public static PageParameters params4(Long configurationId) {
        PageParameters params = new PageParameters();
        params.set(0, configurationId);
        return params;
    }
    
	public BuildsTabState getBuildsTabState() {
		// Resolution order is the field, then the session entry, then a fresh state pointing at
		// "latest".
		if (buildsTabState == null) {
			buildsTabState = (BuildsTabState) WebSession.get().getData().get(BuildsTabState.class.getSimpleName());
			if (buildsTabState == null)
				buildsTabState = new BuildsTabState(getConfigurationId(), "latest");
		}
		// A state left by another configuration is rebound to this id; unless a reserved version
		// is set it is also reset to "latest", so arriving at configuration 7 with state for 5
		// gives id 7 and version "latest".
		if (!buildsTabState.getConfigurationId().equals(getConfigurationId())) {
			buildsTabState.setConfigurationId(getConfigurationId());
			if (buildsTabState.getReservedVersion() == null)
				buildsTabState.setBuildIdOrVersion("latest");
		}
		return buildsTabState;
	}

	protected void setBuildsTabState(BuildsTabState state) {
		buildsTabState = state;
		// Writing to the session as well lets later pages, which start with a null field, pick up
		// the same state.
		WebSession.get().getData().put(BuildsTabState.class.getSimpleName(), state);
	}
	
    @Override
    public PageParameters getPageParameters() {
    	// Delegates to the overridable Long overload, so one override changes both this page's
    	// parameters and its switch links.
    	return getPageParameters(configurationId);
    }
    
    protected PageParameters getPageParameters(Long configurationId) {
    	return params4(configurationId);
    }
    
    public Link<?> newSwitchLink(String componentId, Long configurationId) {
        // A null from getPageParameters means this page type cannot address the target
        // configuration, so the link falls back to that configuration's overview.
        PageParameters params = getPageParameters(configurationId);
        if (params != null)
            return new BookmarkablePageLink<Void>(componentId, getClass(), params);
        else
        	return new BookmarkablePageLink<Void>(componentId, ConfigurationOverview.class, params4(configurationId));
    }

	@Override
	protected int getAjaxRefreshInterval() {
        // The system setting is in seconds, so a value of 10 yields a 10000 ms refresh interval.
        return CacheManager.instance.getSystemSetting().getAutoRefreshInterval() * 1000;
	}

	@Override
	protected void onDetach() {
		// Detaching releases the loaded entity at the end of each request; the null check guards
		// against detach running before the constructor has assigned the model.
		if (configurationModel != null)	
			configurationModel.detach();
		super.onDetach();
	}

	@Override
	public String getPageTitle() {
		// Loads the configuration if it isn't loaded already in this request, to build the title
		// from its path.
		return "QuickBuild - " + getConfiguration().getPathName(); 
	}

}
