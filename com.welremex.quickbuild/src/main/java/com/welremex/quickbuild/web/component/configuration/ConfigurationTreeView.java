/*
 * Renders a tree table of configurations under one or more root ids, with a name column (status,
 * overview link, settings and run actions, expand/collapse header) and a "Latest build" column,
 * plus optional schedule, build-count and request-count columns chosen by constructor flags. Each
 * column is an anonymous TreeTableColumn whose newCell receives the node key, casts it to a Long
 * configuration id, and looks the configuration up through BasePage's configuration map or
 * CacheManager. Expansion state is read and written through the WebSession, so it lasts across
 * requests and is shared by every instance of this view in that session. The request-count map is
 * loaded at most once per request through a detachable model and released in detachModel.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.taskschedule.schedule.NoSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTable;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.build.HistoryBuildsPage;
import com.welremex.quickbuild.web.page.configuration.BuildOptionEdit;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxLink;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.Strings;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class ConfigurationTreeView extends Panel {
	
	/**
	 * Schedule text longer than this many characters is abbreviated in the cell, and the full text
	 * is then put into the label's title tooltip.
	 */
	private static final int MAX_SCHEDULE_LEN = 50;
	
	/**
	 * Roots are kept as ids so the component serializes only ids; the matching Configuration
	 * objects live in the transient treeRoots list.
	 */
	private final List<Long> treeRootIds;
	
	private TreeTable treeTable;
	
	/**
	 * Transient, so it is null after deserialization; getTreeRoots rebuilds it from treeRootIds on
	 * first use.
	 */
	private transient List<Configuration> treeRoots;
	
	/**
	 * Every request-count cell reads this one model, so the engine's count map is fetched once per
	 * request rather than once per row.
	 */
	private IModel<Map<Long, Integer>> buildRequestCountMapModel = new LoadableDetachableModel<Map<Long, Integer>>() {

		@Override
		protected Map<Long, Integer> load() {
			return BuildEngine.instance.getBuildRequestCountAsMap();
		}
		
	};
	
	/**
	 * Construct the configuration tree view.
	 *
	 * @param id
	 * 			id to give this component
	 * @param treeRootId
	 * 			id of the configuration in the tree view. Descendants will be displayed as tree nodes
	 * @param displayTreeRoot
	 * 			whether or not to display the root itself
	 * @param displaySchedule
	 * 			whether or not to display schedule tree column
	 * @param displayRequestCount
	 * 			whether or not to display request count tree column
	 * @param displayHistoryCount
	 * 			whether or not to display history builds count tree column
	 */
	public ConfigurationTreeView(String id, Long treeRootId, boolean displayTreeRoot, 
			boolean displaySchedule, boolean displayRequestCount, boolean displayHistoryCount) {
		// Wraps the single id in a list and always passes false for showRootFullPath.
		this(id, Lists.newArrayList(treeRootId), false, displayTreeRoot, displaySchedule, 
				displayRequestCount, displayHistoryCount);
	}
	
	/**
	 * Construct the configuration tree view.
	 *
	 * @param id
	 * 			id to give this component
	 * @param treeRootIds
	 * 			id of the configurations in the tree view. Descendants will be displayed as tree nodes
	 * @param showRootFullPath
	 * 			whether or not to show full path of roots when they are being displayed
	 * @param displayTreeRoot
	 * 			whether or not to display the roots themselves
	 * @param displaySchedule
	 * 			whether or not to display schedule tree column
	 * @param displayRequestCount
	 * 			whether or not to display request count tree column
	 * @param displayHistoryCount
	 * 			whether or not to display history builds count tree column
	 */
	public ConfigurationTreeView(String id, List<Long> treeRootIds, boolean showRootFullPath, boolean displayTreeRoot, 
			boolean displaySchedule, boolean displayRequestCount, boolean displayHistoryCount) {
		super(id);
		
		this.treeRootIds = treeRootIds;
		
		// Optional columns are added in the fixed order schedule, build count, request count,
		// followed by the always-present "Latest build" column; the tree column is passed to the
		// table separately.
		List<TreeTableColumn> columns = new ArrayList<>();
		if (displaySchedule) {
			columns.add(new TreeTableColumn() {
				
				@Override
				public Component newCell(String id, Serializable nodeKey) {
					Fragment fragment = new Fragment(id, "scheduleFrag", ConfigurationTreeView.this);
					
					// The schedule read here, at cell creation, decides which branch builds the
					// cell; a null schedule means the configuration inherits its parent's
					// schedule.
					Configuration configuration = BasePage.get().getConfigurations().get(nodeKey);
					
					Schedule schedule = configuration.getSchedule();
					WebMarkupContainer link;
					Label label;
					
					// Inherited and no-schedule cells get plain containers in place of the toggle
					// link, because the markup still expects "link" and "icon" children; they are
					// hidden further down.
					if (schedule == null) {
						label = new Label("info", "<i>Inherit from parent</i>");
						label.setRenderBodyOnly(true);
						link = new WebMarkupContainer("link");
						link.add(new WebMarkupContainer("icon"));
					} else if (schedule instanceof NoSchedule) {
						label = new Label("info", "No schedule");
						label.setRenderBodyOnly(true);
						link = new WebMarkupContainer("link");
						link.add(new WebMarkupContainer("icon"));
					} else {
						// The model re-reads the configuration from CacheManager on every render,
						// so after the pause toggle the text picks up the new "(paused)" suffix
						// without rebuilding the cell.
						label = new Label("info", new AbstractReadOnlyModel<String>() {

							@Override
							public String getObject() {
								Configuration configuration = CacheManager.instance.getConfiguration((Long)nodeKey);
								if (configuration.getSchedule() != null) {
									// The schedule text is escaped here because escaping is turned
									// off on the label so that the literal italic markup in the
									// other branches renders.
									String value = Strings.escapeMarkup(StringUtils.abbreviate(configuration.getSchedule().toString(), MAX_SCHEDULE_LEN)).toString();
									if (configuration.getSchedule().isPaused())
										return value + " (paused)";
									else
										return value;
								} else {
									return "<i>Inherit from parent</i>";
								}
							}
							
						}) {

							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);

								Configuration configuration = CacheManager.instance.getConfiguration((Long)nodeKey);
								
								if (configuration != null && configuration.getSchedule() != null) {
									String value = configuration.getSchedule().toString();
									String abbreviated = StringUtils.abbreviate(value, MAX_SCHEDULE_LEN);
									
									// A tooltip is added only when abbreviation actually shortened
									// the text; for example, a 70-character schedule string is cut
									// to the limit of 50 and its full form goes into the title.
									if (!abbreviated.equals(value))
										tag.put("title", value);
									
									if (configuration.getSchedule().isPaused())
										tag.put("class", "red");
									else
										tag.put("class", "green");
								}
							}
							
						};
						// Needed so the AJAX toggle below can re-render this label through
						// target.add.
						label.setOutputMarkupId(true);
						
						link = new IndicatingAjaxLink<Void>("link") {

							@Override
							public void onClick(AjaxRequestTarget target) {
								// Loads through ConfigurationManager rather than the cache because
								// the configuration is modified and saved; the schedule XML is
								// captured before the flip so the audit entry records both the old
								// and the new version.
								Configuration configuration = ConfigurationManager.instance.load((Long)nodeKey);
								if (configuration.getSchedule() != null) {
									String previousVersion = VersionedDocument.fromBean(configuration.getSchedule()).toXML();
									
									configuration.getSchedule().setPaused(!configuration.getSchedule().isPaused());
									ConfigurationManager.instance.saveSchedule(configuration);
									
									AuditManager.instance.audit(configuration, "Schedule status is changed.", 
											VersionedDocument.fromBean(configuration.getSchedule()).toXML(), previousVersion);
									
									// Both the label and the link are re-rendered so the text,
									// colour class, tooltip and icon all reflect the new paused
									// state.
									target.add(fragment.get("info"), fragment.get("link"));
								}
							}

							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);
								
								Configuration configuration = CacheManager.instance.getConfiguration((Long)nodeKey);
								
								if (configuration != null && configuration.getSchedule() != null) {
									if (configuration.getSchedule().isPaused())
										tag.put("title", "Schedule paused, click to resume");
									else
										tag.put("title", "Scheduled, click to pause");
								}
							}
							
						};
						// The icon shows play while paused (click resumes) and pause while running
						// (click pauses); if the cached configuration or its schedule is gone, a
						// warning image is shown.
						link.add(new WebMarkupContainer("icon") {

							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);
								
								Configuration configuration = CacheManager.instance.getConfiguration((Long)nodeKey);
								
								if (configuration != null && configuration.getSchedule() != null) {
									if (configuration.getSchedule().isPaused())
										tag.put("src", "/images/play.gif");
									else
										tag.put("src", "/images/pause.gif");
								} else {
									tag.put("src", "/images/warning.gif");
								}
							}
							
						});
						link.setOutputMarkupId(true);
					}

					// The toggle is shown only for a real schedule and only when the user may
					// pause or resume it; the placeholder containers of the other branches are
					// always hidden here.
					if (schedule == null || schedule instanceof NoSchedule 
							|| !SecurityHelper.isPauseResumeScheduleAllowed(configuration)) {
						link.setVisible(false);
					}
					fragment.add(link);
					
					label.setEscapeModelStrings(false);
					fragment.add(label);
					
					return fragment;
				}

				@Override
				public Component newHeader(String id) {
					return new Label(id, "Schedule");
				}
			});
		}
		
		if (displayHistoryCount) {
			columns.add(new TreeTableColumn() {
				
				@Override
				public Component newCell(String id, Serializable nodeKey) {
					Fragment fragment = new Fragment(id, "historyFrag", ConfigurationTreeView.this);
					
					Link<Void> link = new BookmarkablePageLink<Void>("link", HistoryBuildsPage.class, 
							HistoryBuildsPage.params4((Long) nodeKey, null));
					
					// The label holds a snapshot of the history count; the refresh behaviour
					// re-reads the count and swaps in a new model only when the value differs,
					// returning true so the label is redrawn.
					Label label = new Label("label", new Model<Long>(CacheManager.instance.getHistoryCount((Long) nodeKey)));
					label.add(new RefreshBehavior() {
						
						@Override
						public boolean needRefresh(IVisit<Void> visit, Date latestRefreshDate) {
							Long historyCount = CacheManager.instance.getHistoryCount((Long)nodeKey);
							if (!historyCount.equals(label.getDefaultModelObject())) {
								label.setDefaultModel(new Model<Long>(historyCount));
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
				public Component newHeader(String id) {
					return new Label(id, "#Builds");
				}
				
			});
		}
		
		if (displayRequestCount) {
			columns.add(new TreeTableColumn() {
				
				@Override
				public Component newCell(String id, Serializable nodeKey) {
					Fragment fragment = new Fragment(id, "configurationLinkFrag", ConfigurationTreeView.this);
					
					Link<?> link = new BookmarkablePageLink<Void>("link", 
							ConfigurationOverview.class, ConfigurationPage.params4((Long) nodeKey));
					fragment.add(link);

					Label label = new Label("label", new LoadableDetachableModel<String>() {

						@Override
						protected String load() {
							// A configuration with no entry in the map has no pending requests and
							// is shown as "0".
							Integer count = getBuildRequestCountMap().get(nodeKey);
							if (count == null)
								count = 0;
							
							return String.valueOf(count);
						}
						
					});
					label.add(new RefreshBehavior() {
						
						@Override
						public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
							// The count is redrawn only when the engine reports activity for this
							// configuration after the last refresh, which avoids reloading the map
							// for idle rows.
							return BuildEngine.instance.getActivityDate((Long)nodeKey).after(lastRefreshDate);
						}
						
					});
					link.add(label);
					
					return fragment;
				}

				@Override
				public Component newHeader(String id) {
					return new Label(id, "#Requests");
				}
				
			});
		}
		
		columns.add(new TreeTableColumn() {

			@Override
			public Component newHeader(String id) {
				return new Label(id, "Latest build");
			}

			@Override
			public Component newCell(String id, Serializable nodeKey) {
				// Each render clones the latest build from the cache and attaches the
				// configuration from the page map; the model yields null when there is no build.
				return new BuildInfoPanel(id, new LoadableDetachableModel<Build>() {

					@Override
					protected Build load() {
						Configuration configuration = BasePage.get().getConfigurations().get(nodeKey);
						Build build = CacheManager.instance.cloneLatestBuild(configuration.getId());
						if (build != null)
							build.setConfiguration(configuration);
						return build;
					}
					
				});
			}
			
		});
		
		TreeTableColumn treeColumn = new TreeTableColumn() {
			
			@Override
			public Component newCell(String id, Serializable nodeKey) {
				final Long configurationId = (Long) nodeKey;
				
				Fragment fragment = new Fragment(id, "nodeFrag", ConfigurationTreeView.this);

				fragment.add(new ConfigurationStatusPanel("status", configurationId));

				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationOverview.class, 
						ConfigurationPage.params4(configurationId));
				
				// The configuration object comes from the page's configuration map, so this cell
				// assumes the node key is present in that map.
				Configuration configuration = BasePage.get().getConfigurations().get(configurationId);

				link.add(AttributeAppender.append("title", configuration.getPlainDescription()));
				
				// The display name is computed relative to the tree roots, and showRootFullPath
				// decides whether roots show their full path.
				Label label = new Label("label", configuration.getDisplayName(getTreeRoots(), showRootFullPath));
				label.setRenderBodyOnly(true);
				link.add(label);
				
				fragment.add(link);

				PageParameters params = ConfigurationSettingPage.params4(configurationId, "general");
				Link<?> configurationSettingsLink = new BookmarkablePageLink<Void>("settings", ConfigurationSettingPage.class, params);
				configurationSettingsLink.add(new SvgIcon("icon", GrommetIcon.settings_option));
				fragment.add(configurationSettingsLink);
				
				// The settings link is shown only to users with ACCESS_SETTINGS on this
				// configuration.
				fragment.get("settings").setVisible(SecurityHelper.hasPermission(configuration, ConfigurationPermission.ACCESS_SETTINGS.name()));
				
				Link<?> runLink = new Link<Void>("run") {

					@Override
					public void onClick() {
						Configuration configuration = ConfigurationManager.instance.load(configurationId);
						// When the configuration's variables need prompting, the user is sent to
						// the build option page, whose back action returns to the dashboard;
						// otherwise a request is queued directly.
						if (VariableBeanHelper.hasPromptFields(configuration.getVariablePromptBeanClass())) {
							PageBack back = new PageBack() {
								
								@Override
								public void go() {
									setResponsePage(DashboardPage.class);
								}
								
							};
							setResponsePage(new BuildOptionEdit(configurationId, back));
						} else {
							BuildRequest request = new BuildRequest();
							request.setConfigurationId(configurationId);
							request.setRespectBuildCondition(false);	
							Configuration accessed = ConfigurationManager.instance.load(configurationId);
							RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
							
							// A non-null request id means the request was queued; otherwise the
							// reject reason is reported, and a numeric reason is shown as a
							// pre-queue script status code, so "3" gives "Pre-queue script returns
							// status code: 3".
							if (result.getRequestId() != null) {
								if (accessed.findAuditBuildRequest()) 
									AuditManager.instance.audit(accessed, "Build was requested.");
								getSession().info("Build request has been queued.");
							} else if (NumberUtils.isNumber(result.getRejectReason())) { 
								getSession().warn("Pre-queue script returns status code: " + result.getRejectReason());
							} else {
								getSession().warn(result.getRejectReason());
							}
							
							// Only the direct-queue path redirects to the configuration overview,
							// whatever the outcome of the request.
							setResponsePage(ConfigurationOverview.class, 
									ConfigurationOverview.params4(configurationId));
						}
					}

				};
				fragment.add(runLink);
				runLink.add(new SvgIcon("icon", GrommetIcon.play_fill));

				// Run is offered only for enabled configurations and users holding RUN_BUILD.
				runLink.setVisible(!configuration.isDisabled() && SecurityHelper.hasPermission(configuration, ConfigurationPermission.RUN_BUILD.name()));
				
				return fragment;
			}

			@Override
			public Component newHeader(String id) {
				Fragment fragment = new Fragment(id, "headerFrag", ConfigurationTreeView.this);

				AbstractLink link = new IndicatingAjaxLink<Void>("expand") {
					
					@Override
					public void onClick(AjaxRequestTarget target) {
						// Expand all marks the parent of every configuration as expanded, so every
						// node with children opens while leaves are untouched; the table is then
						// re-rendered, which relies on its markup id being output.
						for (Configuration configuration: BasePage.get().getConfigurations().values()) {
							if (configuration.getParent() != null)
								getState().setExpanded(configuration.getParent().getId(), true);
						}
						target.add(treeTable);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						// Expand-all visibility is re-checked on each configure; the collapse link
						// has no such check.
						setVisible(SecurityHelper.isExpandAllAllowed());
					}
					
				};
				
				link.add(new SvgIcon("icon", IconFontIcon.expand));
				fragment.add(link);
				
				link = new IndicatingAjaxLink<Void>("collapse") {
					
					@Override
					public void onClick(AjaxRequestTarget target) {
						// Collapse all clears the expanded flag of every configuration known to
						// the page.
						for (Configuration configuration: BasePage.get().getConfigurations().values()) 
							getState().setExpanded(configuration.getId(), false);
						target.add(treeTable);
					}

				};

				link.add(new SvgIcon("icon", IconFontIcon.collapse));
				fragment.add(link);
				
				return fragment;
			}
			
		};
		
		// The table is kept in a field because the expand and collapse AJAX handlers re-render it.
		add(treeTable = new ConfigurationTreeTable("treeTable", treeRootIds, displayTreeRoot, getState(), 
				treeColumn, columns.toArray(new TreeTableColumn[columns.size()])));
		treeTable.setOutputMarkupId(true);
	}
	
	/**
	 * Returns a fresh stateless adapter on each call; all reads and writes go to the session's
	 * tree view state.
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
	
	/**
	 * Roots are resolved through the page's configuration map in treeRootIds order, and the list
	 * is built once per deserialized instance.
	 */
	private List<Configuration> getTreeRoots() {
		if (treeRoots == null) {
			treeRoots = new ArrayList<Configuration>();
			for (Long treeRootId: treeRootIds) 
				treeRoots.add(BasePage.get().getConfigurations().get(treeRootId));
		}
		return treeRoots;
	}
	
	private Map<Long, Integer> getBuildRequestCountMap() {
		return buildRequestCountMapModel.getObject();
	}

	/**
	 * Detaching the count map model here makes the next request fetch fresh counts from the build
	 * engine.
	 */
	@Override
	protected void detachModel() {
		buildRequestCountMapModel.detach();
		super.detachModel();
	}

}
