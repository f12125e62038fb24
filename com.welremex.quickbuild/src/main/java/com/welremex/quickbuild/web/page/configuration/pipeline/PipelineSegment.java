/*
 * Renders one segment of a build pipeline as a Wicket panel, showing a build's status, link,
 * repository revision, committer, comment and end date. The default model finds the build from a
 * stored id or from a cache entry keyed by the request id, and builds an unsaved placeholder when
 * no persisted build exists yet. Three detachable models derived from that build drive the
 * promotion menu, the segment's CSS class and title, and the repository labels; detachModel
 * releases them with the default model after each request. Choosing a menu item either swaps in a
 * prompt editor in the enclosing pipeline panel or queues the promotion at once, and a refresh
 * behavior repaints the segment when the build's dates move past the last refresh.
 */
package com.welremex.quickbuild.web.page.configuration.pipeline;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.dependency.DependencyRevision;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.RepositoryRuntime;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.promotion.NeverPromote;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.SimpleCacheItem;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.AjaxTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.build.BuildStatusPanel;
import com.welremex.quickbuild.web.page.build.PromoteOptionEdit;
import com.welremex.quickbuild.web.page.dashboard.GadgetPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class PipelineSegment extends Panel {

	/**
	 * Promotions of the build's configuration, dropping only those whose manual condition and
	 * auto-promote condition are both never-promote.
	 */
	private IModel<List<Promotion>> allPromotionsModel;
	
	/**
	 * Subset of allPromotionsModel whose conditions hold for this build; empty for unsaved builds
	 * or users without promote permission.
	 */
	private IModel<List<Promotion>> applicablePromotionsModel;
	
	/**
	 * Repository name and runtime chosen for the labels; the loaded value is null when no runtime
	 * has a usable revision.
	 */
	private IModel<RepositoryInfo> repoInfoModel;
	
	/**
	 * Starts as the constructor argument and may be filled in by the default model once the cache
	 * reports a created build, so later loads skip the cache.
	 */
	private Long buildId;
	
	private String requestId;

	private Long configurationId;
	
	private int itemIndex;
	
	public PipelineSegment(String id, Long buildId, String requestId, Long configurationId, int itemIndex) {
		super(id);
		
		this.buildId = buildId;
		this.requestId = requestId;
		this.configurationId = configurationId;
		this.itemIndex = itemIndex;
		
		setDefaultModel(new LoadableDetachableModel<Build>() {

			@Override
			protected Build load() {
				// A known id means the build is persisted, so the cache is not consulted.
				if (PipelineSegment.this.buildId != null)
					return BuildManager.instance.load(PipelineSegment.this.buildId);
				
				SimpleCacheItem<Object> cacheItem = BuildEngine.instance.getBuildIdCacheItem(requestId);
				
				// No cache entry: placeholder with a null status date, which the refresh behavior
				// treats as never changed.
				if (cacheItem == null) {
					Build build = new Build();
					build.setConfiguration(ConfigurationManager.instance.load(configurationId));
					build.setStatusDate(null);
					return build;
				}
				
				// Entry without data means the request is still pending; its timestamp becomes the
				// status date so the refresh behavior can react to it.
				if (cacheItem.getData() == null) {
					Build build = new Build();
					build.setConfiguration(ConfigurationManager.instance.load(configurationId));
					build.setStatusDate(cacheItem.getTimestamp());
					return build;
				} else if (cacheItem.getData() instanceof Long) {
					PipelineSegment.this.buildId = (Long) cacheItem.getData();
					return BuildManager.instance.load(PipelineSegment.this.buildId);
				} else {
					Build build = new Build();
					build.setConfiguration(ConfigurationManager.instance.load(configurationId));
					build.setErrorMessage((String) cacheItem.getData());
					build.setStatusDate(cacheItem.getTimestamp());
					build.setStatus(Build.Status.FAILED);
					return build;
				}					
			}
			
		});
		
		allPromotionsModel = new LoadableDetachableModel<List<Promotion>>() {

			@Override
			protected List<Promotion> load() {
				List<Promotion> allPromotions = new ArrayList<>();
				for (Promotion each : getBuild().getConfiguration().findPromotions()) {
					// Two different NeverPromote types are checked here, one for the manual
					// condition and one for the auto-promote condition.
					if (!(each.getCondition() instanceof NeverPromote) 
							|| !(each.getAutoPromoteCondition() instanceof com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.NeverPromote)) {
						allPromotions.add(each);
					}
				}
				return allPromotions;
			}
			
		};

		applicablePromotionsModel = new LoadableDetachableModel<List<Promotion>>() {

			@Override
			protected List<Promotion> load() {
				Build build = getBuild();
				List<Promotion> applicablePromotions = new ArrayList<>();
				// getId() is null for placeholder builds, so they never offer promotions.
				if (build.getId() != null 
						&& SecurityHelper.hasPermission(
								build.getConfiguration(), 
								ConfigurationPermission.PROMOTE_BUILD.name())) {
					// Conditions are evaluated with this build pushed on the context; the finally
					// block pops it even if a condition throws.
					Context.push(build);
					try {
						for (Promotion promotion: getAllPromotions())
							if (promotion.getCondition().satisfied(promotion))
								applicablePromotions.add(promotion);
					} finally {
						Context.pop();
					}
				}
				return applicablePromotions;
			}
			
		};
		
		repoInfoModel = new LoadableDetachableModel<RepositoryInfo>() {

			@Override
			protected RepositoryInfo load() {
				RepositoryInfo info = new RepositoryInfo();
				
				String activeRepository = getBuild().getConfiguration().getActiveRepository();
				
				RepositoryRuntime runtime = null;
				if (activeRepository != null)
					runtime = getBuild().getRepositoryRuntimes().get(activeRepository);
				
				// First choice is the active repository, but only when its runtime already has a
				// revision.
				if (runtime != null && runtime.getRevision() != null) {
					info.name = activeRepository;
					info.runtime = runtime;
					return info;
				}
				
				// Otherwise the first runtime in map order with a revision that is not a
				// dependency revision is used.
				for (Map.Entry<String, RepositoryRuntime> entry: getBuild().getRepositoryRuntimes().entrySet()) {
					if (entry.getValue().getRevision() != null 
							&& !(entry.getValue().getRevision() instanceof DependencyRevision)) {
						info.name = entry.getKey();
						info.runtime = entry.getValue();
						return info;
					}
				}
				
				return null;
			}
			
		};
		
	}
	
	@Override
	protected void onBeforeRender() {
		// onBeforeRender runs on every render, so the menu is added only if no MenuBehavior is
		// attached yet.
		boolean menuAttached = false;
		for (Behavior each: getBehaviors()) {
			if (each instanceof MenuBehavior) {
				menuAttached = true;
				break;
			}
		}
		
		if (!menuAttached && !getApplicablePromotions().isEmpty()) {
			add(new MenuBehavior() {

				@Override
				protected List<MenuItem> getMenuItems() {
					List<MenuItem> menuItems = new ArrayList<>();
					
					for (final Promotion promotion: getApplicablePromotions()) {
						menuItems.add(new MenuItem() {
							
							@Override
							public Component render(String componentId) {
								// Inside a dashboard gadget the item uses an Ajax link; elsewhere
								// a plain link that reloads the page.
								if (findParent(GadgetPanel.class) == null) {
									return new TextLink<Void>(componentId, promotion.getName()) {

										@Override
										public void onClick() {
											promote(promotion);
										}
										
									};
								} else {
									return new AjaxTextLink<Void>(componentId, promotion.getName()) {

										@Override
										public void onClick(AjaxRequestTarget target) {
											promote(promotion);
										}
										
									};
								}
							}
							
						});
					}
					return menuItems;
				}
				
			}.hoverMode(true).alignment(new PopupBehavior.Alignment(100, 50, 0, 50)));
		}
		
		super.onBeforeRender();
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		String cssClass = "segment ";
		
		// Yields "segment end " when nothing is promotable, "segment disabled " when promotions
		// exist but none apply now, else just "segment ".
		if (getAllPromotions().isEmpty()) {
			cssClass += "end ";
			tag.put("title", "No promotions defined for this build.");
		} else if (getApplicablePromotions().isEmpty()) {
			cssClass += "disabled ";
			tag.put("title", "Not authorized to promote or no manual promotions enabled");
		}
		
		tag.put("class", cssClass);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		WebMarkupContainer buildContainer = new WebMarkupContainer("build") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);

				Build latestBuild = getBuild().getConfiguration().getCachedLatestBuild();
				// The first item is never marked latest; a placeholder's null id never equals the
				// latest build's id.
				if (itemIndex != 0 && latestBuild != null && latestBuild.getId().equals(getBuild().getId()))
					tag.put("class", "latest");
			}
			
		};
		add(buildContainer);
		
		buildContainer.add(new BuildStatusPanel("buildStatus", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}));
		
		buildContainer.add(new BuildLink("buildLink", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}, Context.getConfiguration().findShowConfigurationNameInPipeline(), true, 45));
		
		// Choices are the names of every repository runtime recorded on the build.
		IModel<List<String>> selectionsModel = new LoadableDetachableModel<List<String>>() {

			@Override
			public List<String> load() {
				List<String> choices = new ArrayList<String>();
				
				for (String each: getBuild().getRepositoryRuntimes().keySet())
					choices.add(each);
				
				return choices;
			}
			
		};
		
		add(new DropDownChoice<String>("repositoryChoice", new IModel<String>() {

			@Override
			public void detach() {
			}

			@Override
			public String getObject() {
				// Unlike repoInfoModel, the active repository is picked here whenever it has a
				// runtime, even one without a revision.
				String activeRepository = getBuild().getConfiguration().getActiveRepository();
				
				RepositoryRuntime runtime = null;
				if (activeRepository != null)
					runtime = getBuild().getRepositoryRuntimes().get(activeRepository);
				
				if (runtime != null) {
					return activeRepository;
				} else {
					for (Map.Entry<String, RepositoryRuntime> entry: getBuild().getRepositoryRuntimes().entrySet()) {
						// A null revision fails the instanceof test, so runtimes without a
						// revision can still be selected here.
						if (!(entry.getValue().getRevision() instanceof DependencyRevision))
							return entry.getKey();
					}
					return null;
				}
			}

			@Override
			public void setObject(String object) {
				// The choice is saved on the configuration, not on the build, so it outlives this
				// request.
				Configuration configuration = getBuild().getConfiguration();
				configuration.setActiveRepository(object);
				ConfigurationManager.instance.saveActiveRepository(configuration);
			}
			
		}, selectionsModel, new IChoiceRenderer<String>() {

			@Override
			public Object getDisplayValue(String object) {
				// Names longer than 20 characters are abbreviated for display, while the id value
				// keeps the full name for matching.
				int maxLen = 20;
				return StringUtils.abbreviate(object, maxLen);
			}

			@Override
			public String getIdValue(String object, int index) {
				return object;
			}
			
		}) {

			// Each change is posted back at once, which calls setObject above and saves the
			// selection.
			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// With one repository or none the dropdown is hidden; the single-repository case
				// is shown by the repositoryName label.
				setVisible(getChoices().size() >= 2);
			}
			
		});
		
		add(new Label("repositoryName", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				int maxLen = 19;
				
				RepositoryInfo info = repoInfoModel.getObject();
				if (info != null) {
					return StringUtils.abbreviate(info.name, maxLen) + ":";
				} else { 
					return null;
				}
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Shown only when exactly one runtime exists, complementing the dropdown that
				// needs two or more.
				setVisible(getBuild().getRepositoryRuntimes().size() == 1);
			}
			
		});
		
		add(new Label("revision", new LoadableDetachableModel<String>() {

			@Override
			public String load() {
				int maxLen = 13;
				
				RepositoryInfo info = repoInfoModel.getObject();
				if (info != null) {
					// A non-null info always has a non-null revision, so toString is not guarded
					// here.
					return StringUtils.abbreviate(info.runtime.getRevision().toString(), maxLen);
				} else {
					return null;					
				}
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getDefaultModelObject() != null);
			}
			
		});

		add(new Label("committer", new LoadableDetachableModel<String>() {

			@Override
			public String load() {
				int maxLen = 15;
				
				RepositoryInfo info = repoInfoModel.getObject();
				// Each level of revision info is checked because a runtime may lack revision info
				// or a committer.
				if (info != null && info.runtime.getRevisionInfo() != null 
						&& info.runtime.getRevisionInfo().getCommitter() != null) {
					return StringUtils.abbreviate(info.runtime.getRevisionInfo().getCommitter(), maxLen);
				} else {
					return null;
				}
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getDefaultModelObject() != null);
			}
			
		});
		
		// One model serves both the container's visibility and its title attribute, so the comment
		// is loaded once per request.
		final IModel<String> commentModel = new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				RepositoryInfo info = repoInfoModel.getObject();
				if (info != null && info.runtime.getRevisionInfo() != null 
						&& info.runtime.getRevisionInfo().getComment() != null) {
					return info.runtime.getRevisionInfo().getComment();
				} else {
					return null;
				}
			}
			
		};
		add(new WebMarkupContainer("comment") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The container appears only when a commit comment exists; its text is reached
				// through the title attribute.
				setVisible(commentModel.getObject() != null);
			}
			
		}.add(AttributeModifier.append("title", commentModel)));
		
		add(new Label("date", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return DateUtils.formatDate(getBuild().getEndDate(), "yyyy-MM-dd HH:mm");
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Placeholder builds and builds still running have no end date, so the date label
				// is hidden for them.
				setVisible(getBuild().getEndDate() != null);
			}
			
		});
		
		add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				Build build = getBuild();
				// Ids are read through HibernateUtils, so placeholder builds report null and take
				// the status-date branch.
				Long buildId = HibernateUtils.getId(build);
				
				if (buildId != null) { // persisted build: compare against its cached activity date
					Pair<Build, Date> pair = CacheManager.instance.getActiveBuild(buildId);
					// The cached pair's second element is the build's latest activity date; no
					// cache entry means no refresh.
					return pair != null && pair.getSecond().after(lastRefreshDate);
				} else { // build not created yet or failed to be created: use its status date
					return build.getStatusDate() != null && build.getStatusDate().after(lastRefreshDate);
				}
			}
			
		});
	}

	/**
	 * Runs with the build pushed on the context so the interpolated promotion and its prompt bean
	 * see this build.
	 */
	private void promote(Promotion promotion) {
		Build build = getBuild();
		Context.push(build);
		try {
			promotion = ScriptEngine.instance.installInterpolator(promotion);
			// Promotions with prompt fields replace the pipeline panel's container with an editor
			// instead of promoting at once.
			if (VariableBeanHelper.hasPromptFields(promotion.getVariablePromptBeanClass(build))) {
				PipelinePanel pipelinePanel = findParent(PipelinePanel.class);
				
				WebMarkupContainer container = pipelinePanel.getContainer();
				PromoteOptionEdit editor = new PromoteOptionEdit(container.getId(), promotion, container);
				editor.setBuild(getBuild());
				container.replaceWith(editor);
				// The editor is added to the Ajax target only for Ajax requests; otherwise the
				// full page render shows it.
				if (AjaxRequestTarget.get() != null) 
					AjaxRequestTarget.get().add(editor);
			} else {
				try {
					// No prompts are needed, so an empty variable map is passed; failures surface
					// as session error messages.
					promotion.promote(build, new HashMap<String, String>());
					getSession().info("Promotion request has been queued.");
				} catch (QuickbuildException e) {
					getSession().error(e.getMessage());
				}
			}
		} finally {
			Context.pop();
		}
	}
	
	/**
	 * Used by onComponentTag and applicablePromotionsModel; loaded at most once per request until
	 * detached.
	 */
	private List<Promotion> getAllPromotions() {
		return allPromotionsModel.getObject();
	}
	
	private List<Promotion> getApplicablePromotions() {
		return applicablePromotionsModel.getObject();
	}

	/**
	 * Every model in this panel reaches the build through this cast of the default model object.
	 */
	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}
	
	@Override
	protected void detachModel() {
		// The derived models are detached with the default model so the next request reloads them
		// from the current build; buildId itself stays.
		super.detachModel();
		repoInfoModel.detach();
		allPromotionsModel.detach();
		applicablePromotionsModel.detach();
	}

	/**
	 * Pairs the chosen repository's name with its runtime for the name, revision, committer and
	 * comment labels.
	 */
	private static class RepositoryInfo {
		
		String name;
		
		RepositoryRuntime runtime;
		
	}

}
