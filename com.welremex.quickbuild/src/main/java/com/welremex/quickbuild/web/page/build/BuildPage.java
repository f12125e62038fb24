/*
 * Renders one build of a configuration as a Wicket page. The first URL parameter is either a
 * numeric build id or "<configurationId>.<version>", positional parameters 1 to 8 pick nested
 * tabs, and named non-numeric parameters go to the tab panels. The constructor works out the
 * configuration id for the superclass, records a BuildsTabState, resolves the build id and sets up
 * a detachable build model. onInitialize then builds a header with promotion links, status,
 * actions and first/prev/next/last navigation, plus a tabbed body of built-in and plugin tabs, or
 * an empty-state fragment when no build resolves. The static params4 overloads produce URLs in the
 * same parameter format that the constructor parses.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.PromoteOptionManager;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.log.BuildLog;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.PromoteOption;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.ContextAware;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.LogPanel;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.build.BuildProgressBar;
import com.welremex.quickbuild.web.component.build.BuildStatusPanel;
import com.welremex.quickbuild.web.component.build.BuildTextPanel;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.component.icon.CssggIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.BuildsTabState;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxLink;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class BuildPage extends ConfigurationPage implements ContextAware {

	/**
	 * Stays null when a "<configurationId>.<version>" URL matches no build, which makes getBuild
	 * return null and onInitialize show the empty fragment. It is also the key the refresh
	 * behaviour uses to look up the active-build cache.
	 */
	private Long buildId;
	
	/** Either a build id, or a configuration id followed by "." and a build version such as "latest" */ 
	private String buildIdOrName;
	
	/**
	 * Selected tab path taken from positional parameters 1 and up, or null when none are given; it
	 * is passed to TabbedPanel.
	 */
	private String[] tabIds;
	
	/**
	 * Named URL parameters whose keys are not numeric, or null when there are none; passed to
	 * TabbedPanel for the tab panels.
	 */
	private Map<String, String> panelParams;
	
	/**
	 * Loaded at most once per request and released in onDetach, so every request reads a fresh
	 * build.
	 */
	private IModel<Build> buildModel;
	
	/**
	 * Scans positions 1 to 8 only, because the loop stops before 9. Wicket's StringValue.toString
	 * gives null for an absent index, so gaps are skipped and later ids shift down: {1:"log",
	 * 3:"x"} gives ["log", "x"]. The method returns null instead of an empty array.
	 */
	private static String[] getTabIds(PageParameters params) {
		List<String> tabIds = new ArrayList<>();
		for (int i=1; i<9; i++) {
			String value = params.get(i).toString();
			if (value != null)
				tabIds.add(value);
		}
		if (!tabIds.isEmpty())
			return tabIds.toArray(new String[tabIds.size()]);
		else
			return null;
	}
	
	/**
	 * Keys that NumberUtils.isNumber accepts are dropped, so "step=build&5=x" gives {step=build}.
	 * When a key repeats, put keeps the last value that getAllNamed returns.
	 */
	private static Map<String, String> getPanelParams(PageParameters params) {
		Map<String, String> panelParams = new HashMap<>();
		for (PageParameters.NamedPair pair: params.getAllNamed()) {
			if (!NumberUtils.isNumber(pair.getKey()))
				panelParams.put(pair.getKey(), pair.getValue());
		}
		if (!panelParams.isEmpty())
			return panelParams;
		else
			return null;
	}
	
	/**
	 * Static because the constructor must call it inside super(...). For "12.latest" it returns 12
	 * from the text before the first dot without touching the database. For "345" it loads build
	 * 345 and returns that build's configuration id. A blank value throws QuickbuildException, and
	 * a non-numeric prefix throws NumberFormatException from Long.valueOf.
	 */
	private static Long getConfigurationId(String buildId) {
		if (StringUtils.isBlank(buildId))
			throw new QuickbuildException("Url to access build is incorrect: build id is missing.");
		
		int pos = buildId.indexOf('.');
		if (pos != -1) {
			return Long.valueOf(buildId.substring(0, pos));
		} else {
			BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
			return buildManager.load(Long.valueOf(buildId)).getConfiguration().getId();
		}
	}
	
	/**
	 * Changes the given parameters in place and returns them. Only the first two tab ids are
	 * written, to positions 1 and 2, so deeper ids are dropped. Panel params are added with add,
	 * which keeps any values already stored under the same key.
	 */
	private static PageParameters params4(PageParameters params, String[] tabIds, Map<String, String> panelParams) {
		if (tabIds != null && tabIds.length >= 1) {
			params.set(1, tabIds[0]);
			if (tabIds.length >= 2) 
				params.set(2, tabIds[1]);
		}
		
		if (panelParams != null) {
			for (Map.Entry<String, String> entry: panelParams.entrySet())
				params.add(entry.getKey(), entry.getValue());
		}
		
		return params;
	}
	
	/**
	 * Writes "<configurationId>.<buildVersion>" at position 0. For example, (12, "latest") becomes
	 * "12.latest", which the constructor splits at the first dot.
	 */
	public static PageParameters params4(Long configurationId, String buildVersion) {
		PageParameters params = new PageParameters();
		params.set(0, configurationId + "." + buildVersion);
		
		return params;
	}

	public static PageParameters params4(Long configurationId, String buildVersion, String[] tabIds, 
			Map<String, String> panelParams) {
		return params4(params4(configurationId, buildVersion), tabIds, panelParams);
	}

	public static PageParameters params4(Long configurationId, String buildVersion, String[] tabIds) {
		return params4(configurationId, buildVersion, tabIds, null);
	}
	
	/**
	 * Position 0 holds the plain numeric build id, which the constructor treats as an id because
	 * it contains no dot.
	 */
	public static PageParameters params4(Long buildId) {
		PageParameters params = new PageParameters();
		params.set(0, buildId);
		
		return params;
	}
	
	public static PageParameters params4(Long buildId, String[] tabIds, Map<String, String> panelParams) {
		return params4(params4(buildId), tabIds, panelParams);
	}

	public static PageParameters params4(Long buildId, String[] tabIds) {
		return params4(buildId, tabIds, null);
	}
	
	/**
	 * The super call can load the build from the database when the URL holds a bare build id,
	 * since the superclass needs the configuration id before any field here is set.
	 */
	public BuildPage(PageParameters params) {
		super(getConfigurationId(params.get(0).toString()));

		buildIdOrName = params.get(0).toString();
		tabIds = getTabIds(params);
		panelParams = getPanelParams(params);
		
		// "<configurationId>.<version>" is resolved to a build id below, a plain number is a build id
		int pos = buildIdOrName.indexOf('.');
		if (pos != -1) {
			setBuildsTabState(new BuildsTabState(getConfigurationId(), buildIdOrName.substring(pos+1)));
		} else {
			buildId = Long.valueOf(buildIdOrName);
			setBuildsTabState(new BuildsTabState(getConfigurationId(), buildIdOrName));
		}

		// Only the dotted form reaches this lookup with a null id. The version is resolved against
		// the configuration, and when nothing matches, buildId stays null for the life of the
		// page.
		if (buildId == null) {
			Configuration configuration = ConfigurationManager.instance.load(getConfigurationId());
			Build build = BuildManager.instance.get(configuration, getBuildsTabState().getBuildIdOrVersion());
			if (build != null)
				buildId = build.getId();
		}
		
		// Prefers the build held by BuildEngine, which reflects a running build, and falls back to
		// the stored copy. It returns null only when buildId is null.
		buildModel = new LoadableDetachableModel<Build>() {

			@Override
			protected Build load() {
				Build build;
				if (buildId != null) {
					build = BuildEngine.instance.getBuild(buildId);
					if (build == null)
						build = BuildManager.instance.load(buildId);
					build.setLatestAwareId(buildIdOrName);
					return build;
				}
				
				return null;
			}
			
		};
	}

	/**
	 * Refreshes only when the active-build cache has an entry newer than the last refresh; with no
	 * entry it never refreshes. When the cached build has finished, it also redirects to the same
	 * URL so the page is rebuilt with the finished-only tabs, the static log panel in place of the
	 * live one, and the matching action links.
	 */
	private RefreshBehavior newRefreshBehavior() {
		return new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				Pair<Build, Date> cacheEntry = CacheManager.instance.getActiveBuild(buildId);
				if (cacheEntry == null) {
					return false;
				} else if (cacheEntry.getSecond().after(lastRefreshDate)) {
					if (cacheEntry.getFirst().isFinished())
						setResponsePage(BuildPage.class, getPageParameters());
					return true;
				} else {
					return false;
				}
			}
		
		};
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		Fragment content;
		// Triggers the model's load for this request. Later getBuild calls reuse that object until
		// onDetach.
		if (getBuild() != null) { 
			content = new Fragment("content", "notNullFrag", this);
			
			Build fromBuild = getBuild().getPromotedFrom();
			final Long fromBuildId;
			if (fromBuild != null)
				fromBuildId = fromBuild.getId();
			else
				fromBuildId = null;
			WebMarkupContainer buildHead = new WebMarkupContainer("buildHead");
			buildHead.add(newRefreshBehavior());
			content.add(buildHead);
			
			WebMarkupContainer fromBuildContainer = new WebMarkupContainer("fromBuild");
			// Returns false so that this container never asks for a refresh itself. When there is
			// no source build, dontGoDeeper also keeps the refresh visit out of its hidden
			// children.
			fromBuildContainer.add(new RefreshBehavior() {

				@Override
				public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
					if (fromBuildId == null)
						visit.dontGoDeeper();
					return false;
				}
				
			});
			fromBuildContainer.setVisible(fromBuild != null);
			buildHead.add(fromBuildContainer);
			fromBuildContainer.add(new BuildStatusPanel("status", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					// The source build is reloaded by id on each read instead of being captured,
					// so the component keeps only a Long.
					return fromBuildId==null?null:BuildManager.instance.load(fromBuildId);
				}}));
			fromBuildContainer.add(new SvgIcon("icon", IconFontIcon.arrow_right_o));
			fromBuildContainer.add(new BuildLink("link", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					return fromBuildId==null?null:BuildManager.instance.load(fromBuildId);
				}}, true, true) {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					tag.put("title", "Promoted from build " + getBuild().getVersion() 
							+ " of configuration " + getBuild().getConfiguration() 
							+ " by " + getBuild().getRequesterName());
				}
				
			});
			
			// Sorts the promoted-to collection in place by descending id so that index 0 is the
			// highest id. For example, ids [7, 12, 9] become [12, 9, 7], and build 12 is shown.
			List<Build> toBuilds = (List<Build>) getBuild().getPromotedTo();
			Collections.sort(toBuilds, new Comparator<Build>() {

				@Override
				public int compare(Build arg1, Build arg2) {
					return arg2.getId().compareTo(arg1.getId());
				}
				
			});
			
			final Build toBuild;
			if (!toBuilds.isEmpty())
				toBuild = toBuilds.get(0);
			else
				toBuild = null;
			
			final Long toBuildId;
			if (toBuild != null)
				toBuildId = toBuild.getId();
			else
				toBuildId = null;
			
			// The variable is reused for the "toBuild" container, which gets the same
			// refresh-pruning and visibility rules as the source container.
			fromBuildContainer = new WebMarkupContainer("toBuild");
			fromBuildContainer.add(new RefreshBehavior() {

				@Override
				public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
					if (toBuildId == null)
						visit.dontGoDeeper();
					return false;
				}
				
			});
			fromBuildContainer.setVisible(toBuild != null);
			buildHead.add(fromBuildContainer);
			fromBuildContainer.add(new BuildStatusPanel("status", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					return toBuildId==null?null:BuildManager.instance.load(toBuildId);
				}}));
			
			fromBuildContainer.add(new SvgIcon("icon", IconFontIcon.arrow_right_o));
			fromBuildContainer.add(new BuildLink("link", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					return BuildManager.instance.load(toBuildId);
				}}, true, true) {
				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					tag.put("title", "Promoted to build " + getBuild().getVersion() 
							+ " of configuration " + getBuild().getConfiguration() 
							+ " by " + getBuild().getRequesterName());
				}
			});
			
			// Shares buildModel directly, so the status panel uses the page's per-request build.
			buildHead.add(new BuildStatusPanel("status", buildModel));
			buildHead.add(new BuildTextPanel("version", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					return getBuild();
				}
				
			}) {

				@Override
				protected String getText(Build build) {
					return build.getVersion();
				}
				
			});
			buildHead.add(new BuildProgressBar("progress", new AbstractReadOnlyModel<Build>() {

				@Override
				public Build getObject() {
					return getBuild();
				}
				
			}));
			
			// Issues the stop and then audits it. The session warning notes that the build may
			// keep running for a while after the command.
			buildHead.add(new AjaxLink<Void>("stop") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					BuildEngine.instance.stopBuild(getBuild().getId());
					AuditManager.instance.audit(getBuild().getConfiguration(), "Build " + getBuild().getVersion() 
							+ "(#" + getBuild().getId() + ") was stopped.", null, null);
					getSession().warn("Stop command issued. The build may take a while to be stopped.");
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					// Because && binds tighter than ||, the requester check applies only to
					// STOP_OWN_BUILD. A running build shows the link to holders of STOP_BUILD or
					// DELETE_BUILD, or to a STOP_OWN_BUILD holder whose user id equals
					// BuildEngine's requester id.
					setVisible(getBuild().isRunning() 
							&& (SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name())
									|| SecurityHelper.hasPermission(ConfigurationPermission.STOP_OWN_BUILD.name()) 
										&& Context.getUser()!=null && Context.getUser().getId().equals(BuildEngine.instance.getRequesterId(getBuild().getId()))
									|| SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name())));
				}
				
			}.add(new ConfirmBehavior("Do you really want to stop this build?")));
			
			buildHead.add(new Link<Void>("delete") {

				@Override
				public void onClick() {
					// The audit below still reads the deleted build, which works because the model
					// keeps its loaded object until the request detaches. The page then redirects
					// to the configuration's "latest" build.
					BuildManager.instance.delete(getBuild());
					AuditManager.instance.audit(getBuild().getConfiguration(), "Build " + getBuild().getVersion() 
							+ " (#" + getBuild().getId() + ") was deleted.", null, null);
					getSession().info("Build deleted. Displaying latest.");
					setResponsePage(BuildPage.class, params4(getConfigurationId(), "latest"));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					// Only builds that are not running can be deleted.
					setVisible(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name()) 
							&& !getBuild().isRunning());
				}
				
			}.add(new ConfirmBehavior("Do you really want to delete this build?")));
			
			// Both branches of addPromotionButtons add "promote" and "promoteMenuTrigger" to the
			// header. The content fragment is passed so that a later promotion can swap its
			// "buildTab" child, which exists by click time because it is added further down.
			addPromotionButtons(content, buildHead);
			
			// Saves the status first, then audits, notifies every BuildListener extension, and
			// finally runs the configuration's post-recommend script once it has been interpolated
			// against the build's evaluation context. The script is skipped when it is blank.
			buildHead.add(new Link<Void>("recommend") {

				@Override
				public void onClick() {
					Build build = getBuild();
					build.setStatus(Build.Status.RECOMMENDED);
					build.setStatusDate(new Date());
					BuildManager.instance.save(build);
					AuditManager.instance.audit(build.getConfiguration(), 
							"Build " + build.getVersion() + " (#" + build.getId() + ") was recommended.");
					
					for (BuildListener listener: PluginManager.instance.getExtensions(BuildListener.class)) 
						listener.buildRecommended();
					String script = build.getConfiguration().findPostRecommendScript();
					if (StringUtils.isNotBlank(script)) {
						Map<String, Object> evalContext = Context.buildEvalContext(build, null);
						ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(script, evalContext), evalContext);
					}
					setResponsePage(BuildPage.class, getPageParameters());
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					// Offered only for successful builds when the user has RECOMMEND_BUILD.
					setVisible(getBuild().isSuccessful() 
							&& SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name()));
				}
				
			});	
			
			// Mirrors recommend: it puts the status back to SUCCESSFUL, refreshes the status date,
			// and runs the unrecommend listeners and script in the same order.
			buildHead.add(new Link<Void>("unrecommend") {

				@Override
				public void onClick() {
					Build build = getBuild();
					build.setStatus(Build.Status.SUCCESSFUL);
					build.setStatusDate(new Date());
					BuildManager.instance.save(build);
					AuditManager.instance.audit(build.getConfiguration(), 
							"Build " + build.getVersion() + " (#" + build.getId() + ") was unrecommended.");
					
					for (BuildListener listener: PluginManager.instance.getExtensions(BuildListener.class)) 
						listener.buildUnRecommended();
					String script = build.getConfiguration().findPostUnrecommendScript();
					if (StringUtils.isNotBlank(script)) {
						Map<String, Object> evalContext = Context.buildEvalContext(build, null);
						ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(script, evalContext), evalContext);
					}
					setResponsePage(BuildPage.class, getPageParameters());
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getBuild().isRecommended() 
							&& SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name()));
				}
				
			});	
			
			buildHead.add(new IndicatingAjaxLink<Void>("describe") {

				@Override
				public String getAjaxIndicatorMarkupId() {
					return null;
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(SecurityHelper.hasPermission(ConfigurationPermission.MODIFY_BUILD.name()));
				}

				@Override
				public void onClick(AjaxRequestTarget target) {
					new Dialog("Edit Build Description") {
						
						@Override
						protected Component render(String id) {
							Fragment fragment = new Fragment(id, "descriptionEditor", BuildPage.this) {

								@Override
								public void renderHead(IHeaderResponse response) {
									super.renderHead(response);
									
									response.renderOnLoadJavaScript(String.format("setupBuildDescriptionEditor();"));
								}

							};
							
							Form<?> form = new Form<Void>("form") {

								@Override
								protected void onSubmit() {
									super.onSubmit();
									
									// The link's visibility is decided only at render time, so the
									// permission is checked again when the form is posted.
									if (!SecurityHelper.hasPermission(ConfigurationPermission.MODIFY_BUILD.name()))
										throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
									
									// The TextArea model has already written the new text onto the
									// page's build before onSubmit runs. A finished build is saved
									// through BuildManager, while a running build is updated
									// through BuildEngine, which holds the live copy that the
									// model prefers.
									if (getBuild().isFinished())
										BuildManager.instance.save(getBuild());
									else 
										BuildEngine.instance.updateBuildDescription(getBuild().getId(), getBuild().getDescription());
										
									AuditManager.instance.audit(getBuild().getConfiguration(), 
											"Build " + getBuild().getVersion() + " (#" + getBuild().getId() + ") description was modified.");
									
									// Position 1 is set to "overview". Position 2 is not written,
									// so any value already there is left as it was.
									setResponsePage(BuildPage.class, params4(getPageParameters(), new String[]{"overview"}, null));
								}
								
							};
							
							// Reads and writes go straight to the page's build. The empty detach
							// leaves the page model in charge of releasing it.
							form.add(new TextArea<String>("description", new IModel<String>() {

								@Override
								public String getObject() {
									return getBuild().getDescription();
								}

								@Override
								public void setObject(String object) {
									getBuild().setDescription(object);
								}

								@Override
								public void detach() {
								}
								
							}));
							form.add(new AjaxLink<Void>("close") {

								@Override
								public void onClick(AjaxRequestTarget target) {
									close(target);
								}
							});
							
							fragment.add(form);
							return fragment;
						}
						
					}.dialogClass("popup-editor").width(900).open(target);
				}
				
			});
			
			// Disabled when the current build is the configuration's first cached build.
			// Validate.notNull throws IllegalArgumentException when the cache has no first build.
			Link<?> link = new Link<Void>("first") {

				@Override
				public void onClick() {
					Build build = CacheManager.instance.getFirstBuild(getConfigurationId());
					Validate.notNull(build);
					setResponsePage(BuildPage.class, params4(build.getId()));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					Build build = CacheManager.instance.getFirstBuild(getConfigurationId());
					Validate.notNull(build);
					setEnabled(!build.getId().equals(getBuild().getId()));
				}
			};
			link.add(new SvgIcon("icon", CssggIcon.chevron_double_left));
			buildHead.add(link);
			
			// Enabled unless the current build is the first build. The target is then looked up
			// with BuildManager.getPrevious, and enabled links get the extra "maskable" CSS class.
			link = new Link<Void>("prev") {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					if (isEnabled()) {
						String cssClasses = tag.getAttribute("class");
						tag.put("class", cssClasses + " maskable");
					}
				}

				@Override
				public void onClick() {
					Build build = getBuild();
					Build previousBuild = BuildManager.instance.getPrevious(build);
					Validate.notNull(previousBuild);
					setResponsePage(BuildPage.class, params4(previousBuild.getId()));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					Build build = CacheManager.instance.getFirstBuild(getConfigurationId());
					Validate.notNull(build);
					setEnabled(!build.getId().equals(getBuild().getId()));
				}
			};
			link.add(new SvgIcon("icon", CssggIcon.chevron_left));
			buildHead.add(link);
			
			// Enabled unless the current build is the latest cached build. The target comes from
			// BuildManager.getNext.
			link = new Link<Void>("next") {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					if (isEnabled()) {
						String cssClasses = tag.getAttribute("class");
						tag.put("class", cssClasses + " maskable");
					}
				}

				@Override
				public void onClick() {
					Build build = getBuild();
					Build nextBuild = BuildManager.instance.getNext(build);
					Validate.notNull(nextBuild);
					setResponsePage(BuildPage.class, params4(nextBuild.getId()));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					Build build = CacheManager.instance.getLatestBuild(getConfigurationId()); 
					Validate.notNull(build);
					setEnabled(!build.getId().equals(getBuild().getId()));
				}
			};
			link.add(new SvgIcon("icon", CssggIcon.chevron_right));
			buildHead.add(link);
			
			// Jumps to the latest cached build by id and is disabled when already there.
			link = new Link<Void>("last") {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					if (isEnabled()) {
						String cssClasses = tag.getAttribute("class");
						tag.put("class", cssClasses + " maskable");
					}
				}

				@Override
				public void onClick() {
					Build build = CacheManager.instance.getLatestBuild(getConfigurationId());
					Validate.notNull(build);
					setResponsePage(BuildPage.class, params4(build.getId()));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					Build build = CacheManager.instance.getLatestBuild(getConfigurationId()); 
					Validate.notNull(build);
					setEnabled(!build.getId().equals(getBuild().getId()));
				}
			};
			link.add(new SvgIcon("icon", CssggIcon.chevron_double_right));
			buildHead.add(link);
			
			List<Tab> tabs = new ArrayList<Tab>();
			// The overview tab is always present and carries its own refresh behaviour, so a
			// running build's overview updates in place.
			tabs.add(new Tab("overview", "Build Overview") {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					return (Panel) new BuildOverview(panelId).add(newRefreshBehavior());
				}
				
			});
			
			if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_LOG.name())) {
				tabs.add(new Tab("log", "Build Log") {

					@Override
					public Panel getPanel(String panelId, Map<String, String> panelParams) {
						// A finished build gets a static log panel whose BuildLog is rebuilt per
						// request, while a running build gets the live log panel.
						if (getBuild().isFinished()) {
							return new LogPanel(panelId, new LoadableDetachableModel<BuildLog>() {

								@Override
								protected BuildLog load() {
									return new BuildLog(getBuild().getId());
								}
								
							}, false);
						} else {
							return new LiveLogPanel(panelId, getBuild().getId(), null);
						}
					}
					
				});
			}
			
			// The Step Status and Variables tabs exist only for finished builds. Variables also
			// needs at least one secret-aware variable value.
			if (getBuild().isFinished()) {
				if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_STEPS.name())) {
					tabs.add(new Tab("Step Status") {
	
						@Override
						public Panel getPanel(String panelId, Map<String, String> panelParams) {
							return new StepStatusPanel(panelId);
						}
						
					});
				}
				
				if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_VARIABLES.name())
						&& !getBuild().getSecretAwareVariableValues().isEmpty()) {
					tabs.add(new Tab("Variables") {
	
						@Override
						public Panel getPanel(String id, Map<String, String> params) {
							return new VariableValuesPanel(id);
						}
						
					});
				}	
			}
			
			List<BuildTabContribution> contributions = new ArrayList<BuildTabContribution>();
			for (BuildTabContribution extension: PluginManager.instance.getExtensions(BuildTabContribution.class))
				contributions.add(extension);
			
			// Plugin contributions are sorted by ascending getOrder and their tabs are appended
			// after the built-in ones. A contribution that returns null tabs adds nothing.
			Collections.sort(contributions, new Comparator<BuildTabContribution>() {

				@Override
				public int compare(BuildTabContribution contrib1, BuildTabContribution contrib2) {
					return contrib1.getOrder() - contrib2.getOrder();
				}
				
			});
			
			for (BuildTabContribution contrib: contributions) {
				List<Tab> contribTabs = contrib.getTabs();
				if (contribTabs != null)
					tabs.addAll(contribTabs);
			}
			
			content.add(new TabbedPanel("buildTab", tabs, tabIds, panelParams) {
				
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
					PageParameters params = new PageParameters();
					BuildsTabState state = getBuildsTabState();
					Long buildId = state.getBuildId();
					if (buildId != null) {
						params.set(0, buildId);
					} else {
						String allWhich = state.getAllWhich();
						if (allWhich != null)
							params.set(0, getConfigurationId() + "." + "latest");
						else
							params.set(0, getConfigurationId() + "." + state.getBuildIdOrVersion());
					}
					
					// Only the first two tab ids reach the URL, and tabIds[0] is read without a
					// length check.
					params.set(1, tabIds[0]);
					if (tabIds.length > 1) 
						params.set(2, tabIds[1]);
						
					return new BookmarkablePageLink<Object>(linkId, BuildPage.class, params);
				}
				
			}.setOutputMarkupId(true));
		} else {
			// Shown when no build resolves, such as a version that matches nothing.
			content = new Fragment("content", "nullFrag", this);
			content.add(new SvgIcon("icon", OctIcon.versions_24));
		}
		add(content);
	}

	/**
	 * Returns null when buildId could not be resolved, and every caller in the notNullFrag branch
	 * depends on it being non-null.
	 */
	public Build getBuild() {
		return buildModel.getObject();
	}
	
	@Override
	public Configuration getConfiguration() {
		Build build = getBuild();
		if (build != null)
			return build.getConfiguration();
		else
			return super.getConfiguration();
	}

	@Override
	public Build getContext() {
		Build build = getBuild();
		if (build == null) {
			build = new Build();
			build.setConfiguration(getConfiguration());
		}
		return build;
	}

	@Override
	protected void onDetach() {
		if (buildModel != null)
			buildModel.detach();
		super.onDetach();
	}

	private void addPromotionButtons(final WebMarkupContainer tabContainer, final WebMarkupContainer buildHead) {
		// promoteAuthorized is checked again in each click handler because the menu and link are
		// built once when the page is initialised.
		boolean promoteAuthorized = SecurityHelper.hasPermission(ConfigurationPermission.PROMOTE_BUILD.name());
		
		if (promoteAuthorized) {
			final List<Promotion> applicablePromotions = new ArrayList<>();
			final List<String> applicablePromotionNames = new ArrayList<>();
			// Only promotions whose condition is satisfied are offered, and the names list stays
			// index-aligned with the promotions list.
			for (Promotion each: getConfiguration().findPromotions()) {
				if (each.getCondition().satisfied(each)) {
					applicablePromotions.add(each);
					applicablePromotionNames.add(each.getName());
				}
			}
			WebMarkupContainer promoteMenuTrigger = new WebMarkupContainer("promoteMenuTrigger");
			buildHead.add(promoteMenuTrigger);
			promoteMenuTrigger.add(new MenuBehavior() {

				@Override
				protected List<MenuItem> getMenuItems() {
					List<MenuItem> menuItems = new ArrayList<>();
					for (final String each: applicablePromotionNames) {
						menuItems.add(new MenuItem() {

							@Override
							public Component render(String componentId) {
								return new TextLink<Void>(componentId, each) {

									@Override
									public void onClick() {
										if (!promoteAuthorized)
											throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
										promote(tabContainer, buildHead, applicablePromotions, each);
									}
									
								};
							}
							
						});
					}
					return menuItems;
				}
				
			});
			// The drop-down appears only when more than one promotion applies. A single promotion
			// is reached through the main promote link alone.
			promoteMenuTrigger.setVisible(applicablePromotions.size()>1);
			// A one-element array lets the anonymous link read the chosen name when it is clicked.
			final String[] activePromotionName = new String[1];
			PromoteOption activeOption = null;
			// Context.getUser() can be null when user has not logged in
			if (Context.getUser() != null)
				activeOption = PromoteOptionManager.instance.getActive(Context.getUser(), Context.getConfiguration());
			if (activeOption != null)
				activePromotionName[0] = activeOption.getName();
			else
				activePromotionName[0] = "";
			// A saved active option that no longer applies falls back to the first applicable one.
			// For example, applicable ["QA", "Prod"] with saved "Staging" gives "QA". With nothing
			// applicable, the value stays the saved name or "", and the link is hidden.
			if (!applicablePromotionNames.isEmpty() && !applicablePromotionNames.contains(activePromotionName[0]))
				activePromotionName[0] = applicablePromotionNames.get(0);
			WebMarkupContainer promoteLink = new Link<Void>("promote") {
	
				@Override
				public void onClick() {
					if (!promoteAuthorized)
						throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
						
					promote(tabContainer, buildHead, applicablePromotions, activePromotionName[0]);
				}
				
			};
			promoteLink.add(new SvgIcon("icon", IconFontIcon.arrow_right_o));
			buildHead.add(promoteLink);
			promoteLink.setVisible(!applicablePromotions.isEmpty());
			promoteLink.add(new Label("label", activePromotionName[0]));
		} else {
			// Hidden placeholders keep the "promote" and "promoteMenuTrigger" markup ids
			// resolvable when the user lacks PROMOTE_BUILD.
			buildHead.add(new WebMarkupContainer("promote"));
			buildHead.get("promote").setVisible(false);
			buildHead.add(new WebMarkupContainer("promoteMenuTrigger"));
			buildHead.get("promoteMenuTrigger").setVisible(false);
		}
	}

	/**
	 * Matches the promotion by exact name and throws QuickbuildException when it is not among the
	 * applicable ones. For a logged-in user it first stores the choice as the active option and
	 * relabels the promote link.
	 */
	private void promote(final WebMarkupContainer container, 
			final WebMarkupContainer buildHead, List<Promotion> applicablePromotions, 
			String promotionName) {
		Promotion promotion = null;
		for (Promotion each: applicablePromotions) {
			if (each.getName().equals(promotionName)) {
				promotion = each;
				break;
			}
		}
		if (promotion != null) {
			// Context.getUser() can be null when user has not logged in
			if (Context.getUser() != null) {
				PromoteOptionManager.instance.setActive(Context.getUser(), Context.getConfiguration(), promotionName);
				WebMarkupContainer promoteLink = (WebMarkupContainer) buildHead.get("promote");
				// Replaces the "label" child added in addPromotionButtons, so the link shows the
				// choice within the same response.
				promoteLink.replace(new Label("label", promotionName));
			}
			
			promotion = ScriptEngine.instance.installInterpolator(promotion);
			// When the promotion needs prompted variables, the tab area is swapped for an editor.
			// Wicket's replace matches by id, so the editor takes the id "buildTab".
			if (VariableBeanHelper.hasPromptFields(promotion.getVariablePromptBeanClass(getBuild()))) {
				final PromoteOptionEdit editor = new PromoteOptionEdit("buildTab", promotion, null);
				editor.setBuild(getBuild());
				container.replace(editor);
			} else {
				try {
					// Promotes with an empty variable map. A non-null result sends the user to
					// that configuration's overview; otherwise the user returns to this build.
					Configuration configuration = promotion.promote(Context.getBuild(), new HashMap<String, String>());
					if (configuration != null) {
						setResponsePage(ConfigurationOverview.class, ConfigurationPage.params4(configuration.getId()));
					} else {
						setResponsePage(BuildPage.class, params4(getBuild().getId()));
					}
					// The message is queued on the session after setResponsePage, so it shows on
					// whichever page follows.
					getSession().info("Promotion request has been queued.");
				} catch (QuickbuildException e) {
					// A failed promotion returns to this build and reports the exception message
					// as a session error.
					setResponsePage(BuildPage.class, params4(getBuild().getId()));
					getSession().error(e.getMessage());
				}
			}
		} else {
			throw new QuickbuildException("No applicable promotion '" + promotionName + "' found.");
		}
	}
	
	@Override
	protected PageParameters getPageParameters(Long configurationId) {
		BuildsTabState state = getBuildsTabState();
		Long buildId = state.getBuildId();
		if (buildId != null) {
			if (!configurationId.equals(state.getConfigurationId()))
				return params4(configurationId, "latest");
			else
				return params4(buildId);
		} else {
			String reservedVersion = state.getReservedVersion();
			if (reservedVersion != null) {
				PageParameters params = new PageParameters ();
				params.set(0, configurationId+"."+reservedVersion);
				return params;
			} else if (configurationId.equals(state.getConfigurationId())) {
				return params4(configurationId, state.getBuildIdOrVersion());
			} else {
				return params4(configurationId, "latest");
			}
		}
	}
	
	@Override
	public String getPageTitle() {
		String pathName = getConfiguration().getPathName();
		if (getBuild() != null)
			return "QuickBuild - " + pathName + " - " + getBuild().getVersion();
		else 
			return "QuickBuild - " + pathName;
	}
	
}
