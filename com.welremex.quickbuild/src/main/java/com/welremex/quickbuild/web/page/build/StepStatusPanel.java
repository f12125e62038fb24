/*
 * Renders a build's step tree as nested Wicket fragments, starting at the step with path "master"
 * and recursing into child steps. Each StepView loads its step from the current build by path
 * through a detachable model and builds a header and a body. The header holds the inherit and
 * override indicators, the name, status, wait reasons, duration, node, log and collapse controls.
 * Composite bodies create one StepView per child path, and the whole tree is replaced before every
 * render. Collapse state lives in the web session, keyed by configuration id and step name, and
 * toggling it re-renders the whole panel through Ajax.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.FailSafeStep;
import com.welremex.quickbuild.stepsupport.ParallelStep;
import com.welremex.quickbuild.stepsupport.SequentialStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.configuration.OverrideDiffPanel;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;
import com.welremex.quickbuild.web.page.configuration.StepWaitReasonsPanel;
import com.welremex.quickbuild.web.page.configuration.WorkspacePage;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;

/**
 * Holds a single "masterStep" child that is swapped for a freshly built tree on each render.
 */
@SuppressWarnings("serial")
public class StepStatusPanel extends Panel {

	/**
	 * Lazily cached by isGridAccessAllowed so the security check runs at most once per instance;
	 * being transient, it is null again after the page is deserialized, and the next call
	 * recomputes it.
	 */
	private transient Boolean gridAccessAllowed;
	
	public StepStatusPanel(String id) {
		super(id);
		// Wicket's replace() needs an existing child with the same id, so the constructor must add
		// this initial tree for onBeforeRender to swap.
		add(new StepView("masterStep", StepPath.fromString("master")));
		// Needed because the collapse link adds this panel to an AjaxRequestTarget, which can only
		// update components that output a markup id.
		setOutputMarkupId(true);
	}

	private boolean isGridAccessAllowed() {
		if (gridAccessAllowed == null)
			gridAccessAllowed = SecurityHelper.isGridAccessAllowed(Context.getUser());
		return gridAccessAllowed;
	}

	// Rebuild the step tree on every render so it reflects the current build state
	@Override
	protected void onBeforeRender() {
		replace(new StepView("masterStep", StepPath.fromString("master")));
		super.onBeforeRender();
	}
	
	/**
	 * One node of the tree, using the panel's "stepViewFrag" markup; its model is the Step at the
	 * given path, reloaded on every request.
	 */
	private class StepView extends Fragment {

		public StepView(String id, final StepPath path) {
			super(id, "stepViewFrag", StepStatusPanel.this, new LoadableDetachableModel<Step>() {

				@Override
				protected Step load() {
					// When the build has no step at this path, a FailSafeStep placeholder stands
					// in, named from the last path element. The header and CSS still render, and
					// the body shows its "Step not defined" description.
					Step step = Context.getBuild().getStep(path);
					if (step == null) {
						step = new FailSafeStep();
						step.setDescription("Step not defined");
						step.setPath(path);
						step.setName(path.getLastElement().getStepName());
					}
					return step;
				}
				
			});
			
			Build build = Context.getBuild();
			
			WebMarkupContainer head = new WebMarkupContainer("head");

			// The parent configuration's declarer of the same step name is looked up only when a
			// declarer exists here; it stays null when there is no parent or the parent does not
			// declare the step.
			Configuration declarer = build.getConfiguration().findStepDeclarer(path.getLastElement().getStepName());
			if (declarer != null) {
				Configuration override = build.getConfiguration().getParent();
				if (override != null)
					override = override.findStepDeclarer(path.getLastElement().getStepName());
				head.add(new InheritIndicator("inherit", declarer, override, "steps"));
				head.add(new OverrideDiffPanel("diff", declarer, override) {

					@Override
					protected Object getSetting(Configuration configuration) {
						return configuration.getStep(path.getLastElement().getStepName());
					}
					
				});
			} else {
				// Empty containers keep the "inherit" and "diff" markup ids resolvable when no
				// configuration declares the step.
				head.add(new WebMarkupContainer("inherit"));
				head.add(new WebMarkupContainer("diff"));
			}
			
			Label stepLabel = new Label("name", path.getLastElement().toString());
			
			boolean settingAccessible = SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_SETTINGS.name());
			// The definition popup is offered only with the settings permission and for a real
			// step, never for the placeholder.
			if (settingAccessible && !(getStep() instanceof FailSafeStep)) {
				stepLabel.add(new PopupBehavior() {

					@Override
					protected Component getPopup(String componentId) {
						// The definition comes from the current configuration by step name;
						// Validate.notNull throws IllegalArgumentException if none is found. The
						// master step passes Step.MASTER_EXCLUDED_PROPERTIES to the viewer, and
						// every other step passes just "name".
						Step stepDef = Context.getConfiguration().findStep(getStep().getName());
						Validate.notNull(stepDef);
						if (stepDef.isMaster()) {
							return new BeanViewer(componentId, 
									new ViewContext(stepDef, Step.MASTER_EXCLUDED_PROPERTIES, true));
						} else {
							return new BeanViewer(componentId, 
									new ViewContext(stepDef, new String[] {"name"}, true));
						}
					}
					
				}.hoverMode(true));
			} else {
				head.add(new WebMarkupContainer("detail").setVisible(false));
			}
			head.add(stepLabel);
			
			WebMarkupContainer statusIcon = new WebMarkupContainer("status");
			head.add(statusIcon);
			// The title is fixed when the view is built, which stays current because the tree is
			// rebuilt before each render; the icon and class models below are evaluated at render
			// time.
			statusIcon.add(AttributeModifier.replace("title", getStep().getStatus().name()));
			statusIcon.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

				@Override
				public SvgIconType getObject() {
					// Any status not listed, such as one added to the enum later, falls back to
					// the question icon.
					switch (getStep().getStatus()) {
					case IDLE: 
						return OctIcon.skip_16; 
					case WAITING: 
						return OctIcon.hourglass_16; 
					case TIMEOUT:
						return OctIcon.stopwatch_16;
					case SUCCESSFUL: 
						return OctIcon.check_circle_fill_16; 
					case FAILED: 
						return OctIcon.x_circle_fill_16; 
					case CANCELLED: 
						return FontAwesomeIcon.fa_ban;
					case RUNNING: 
						return FontAwesomeIcon.fa_spinner;
					default: 
						return OctIcon.question_16;
					}
				}
				
			}).add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					// Only RUNNING and CANCELLED add a class to the icon itself: the spinner spins
					// and the ban icon turns purple.
					if (getStep().getStatus() == StepRuntime.Status.RUNNING) 
						return "fa-spin";
					if (getStep().getStatus() == StepRuntime.Status.CANCELLED)
						return "text-purple";
					return "";
				}
				
			})));
			statusIcon.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					// Colours the container. For example TIMEOUT gets "text-danger", while RUNNING
					// falls to the default and gets no colour class.
					switch (getStep().getStatus()) {
					case IDLE: 
					case WAITING:
						return "text-warning";
					case FAILED:
					case TIMEOUT:
					case CANCELLED:
						return "text-danger";
					case SUCCESSFUL:
						return "text-success";
					default: 
						return "";
					}
				}
				
			}));
			
			WebMarkupContainer trigger = new WebMarkupContainer("waitReasonTrigger");
			trigger.add(new SvgIcon("icon", OctIcon.info_16));
			// The info trigger shows only while the step is waiting.
			trigger.setVisible(getStep().isWaiting());
			head.add(trigger);
			
			// Captured as a string so the popup can query the engine without touching the step
			// model.
			final String stepPath = getStep().getPath().toString();
			trigger.add(new PopupBehavior() {

				@Override
				protected Component getPopup(String componentId) {
					// Reasons are fetched from the engine when the popup opens. A null or empty
					// map shows "Unknown reason".
					Map<String, List<String>> stepWaitReasons = 
							BuildEngine.instance.getWaitReasons(Context.getBuild().getId(), stepPath);
					if (stepWaitReasons != null && !stepWaitReasons.isEmpty()) {
						return new StepWaitReasonsPanel(componentId, stepWaitReasons);
					} else {
						return new Label(componentId, "Unknown reason");
					}
				}
			});

			head.add(new Label("duration", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					// A finished step shows its stored duration, and otherwise the time elapsed
					// since it began; a step that began 10 s ago formats 10000 ms. onConfigure
					// hides the label when both values are null, so the subtraction only runs with
					// a begin time.
					if (getStep().getDuration() != null)
						return DateUtils.formatDuration(getStep().getDuration());
					else
						return DateUtils.formatDuration(System.currentTimeMillis()-getStep().getBeginTime());
				}
				
			}) {
				@Override
				protected void onInitialize() {
					super.onInitialize();

					add(new RefreshBehavior() {
						
						@Override
						public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
							// Keeps refreshing only while no duration is recorded, so the elapsed
							// time ticks until the step finishes.
							return getStep().getDuration() == null;
						}
						
					});
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(getStep().getDuration() != null || getStep().getBeginTime() != null);
				}
				
			});
			
			// Without grid access the node link renders only its body, so the node address shows
			// as plain text.
			if (getStep().getNodeAddress() != null) {
				Link<Void> nodeLink = new BookmarkablePageLink<Void>("nodeLink", GridPage.class, 
						GridPage.params4(getStep().getNodeAddress()));
				nodeLink.setRenderBodyOnly(!isGridAccessAllowed());
				nodeLink.add(new Label("name", getStep().getNodeAddress()));
				head.add(nodeLink);
				
				// WorkspacePage takes indexed parameters: the configuration id at index 0 and the
				// node address at index 1.
				PageParameters params = new PageParameters();
				params.set(0, Context.getConfiguration().getId());
				params.set(1, getStep().getNodeAddress());
				
				Link<Void> workspaceLink = new BookmarkablePageLink<Void>("nodeWorkspaceLink", 
						WorkspacePage.class, params);
				head.add(workspaceLink);
				
				workspaceLink.add(new SvgIcon("icon", FontAwesomeIcon.fa_folder_open));
				workspaceLink.setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_WORKSPACE.name()));
			} else {
				// Hidden placeholders, including their inner "name" and "icon" children, keep the
				// fragment's nested markup ids resolvable when the step has no node.
				WebMarkupContainer nodeLink = new WebMarkupContainer("nodeLink");
				nodeLink.add(new Label("name"));
				nodeLink.setVisible(false);
				
				WebMarkupContainer nodeWorkspaceLink = new WebMarkupContainer("nodeWorkspaceLink");
				nodeWorkspaceLink.add(new SvgIcon("icon", FontAwesomeIcon.fa_folder_open));
				nodeWorkspaceLink.setVisible(false);
				
				head.add(nodeWorkspaceLink);
				
				head.add(nodeLink);
			}

			boolean logAccessible = SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_LOG.name());
			Link<?> logLink = new Link<Void>("logLink") {
				@Override
				public void onClick() {
					setResponsePage(StepLogPage.class, StepLogPage.params4(Context.getBuild().getId(), path));
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					// The log link shows only with the build-log permission and once the step has
					// left the idle state.
					setVisible(logAccessible && !getStep().isIdle());
				}
				
			};
			logLink.add(new SvgIcon("icon", GrommetIcon.console));
			// Opens the log page in a resizable, scrollable window named "popup".
			logLink.setPopupSettings(new PopupSettings("popup", PopupSettings.SCROLLBARS|PopupSettings.RESIZABLE));
			head.add(logLink);

			AjaxLink<Void> collapseLink = new AjaxLink<Void>("collapse") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					// The set for this configuration is created on first use and stored in the
					// session. Membership is toggled by step name, so two steps with the same name
					// collapse together. Re-rendering the panel rebuilds the tree through
					// onBeforeRender.
					Set<String> collapsedSteps = WebSession.get().getCollapsedSteps().get(Context.getConfiguration().getId());
					if (collapsedSteps == null) {
						collapsedSteps = new HashSet<>();
						WebSession.get().getCollapsedSteps().put(Context.getConfiguration().getId(), collapsedSteps);
					}
					if (collapsedSteps.contains(getStep().getName()))
						collapsedSteps.remove(getStep().getName());
					else
						collapsedSteps.add(getStep().getName());
					
					target.add(StepStatusPanel.this);
				}
				
				@Override
				protected void onConfigure() {
					super.onConfigure();
					// Only composite steps have children to collapse, so other steps hide the
					// toggle.
					setVisible(getStep() instanceof CompositeStep);
				}
				
			};
			// Detachable models recompute the title and icon from the session on each render.
			collapseLink.add(AttributeAppender.append("title", new LoadableDetachableModel<String>() {

				@Override
				protected String load() {
					if (isCollapsed()) 
						return "Step collapsed. Click to expand";
					else 
						return "Step expanded. Click to collpase";
				}
				
			}));
			collapseLink.add(new SvgIcon("icon", new LoadableDetachableModel<SvgIconType>() {

				@Override
				protected SvgIconType load() {
					return isCollapsed()? IconFontIcon.expand: IconFontIcon.collapse;
				}
				
			}));
			head.add(collapseLink);
			
			add(head);

			Component body;
			// Placeholders show their description. Sequential steps list their children, and
			// parallel steps do too unless the configuration lays them side by side; a collapsed
			// composite shows a note instead. A leaf with custom runtime data renders it through
			// the step itself, falling back to an empty container if that returns null.
			if (getStep() instanceof FailSafeStep) {
				body = new Label("body", getStep().getDescription());
			} else if (getStep() instanceof SequentialStep) {
				if (isCollapsed()) {
					body = new Label("body", "Step collapsed").add(AttributeAppender.append("class", "px-3 py-2 font-italic"));
				} else { 
					body = new SerialChildrenLayout("body");
				}
			} else if (getStep() instanceof ParallelStep) {
				if (isCollapsed()) {
					body = new Label("body", "Step collapsed").add(AttributeAppender.append("class", "px-3 py-2 font-italic"));
				} else if (Context.getConfiguration().findShowParallelStepsVertically()) {
					body = new SerialChildrenLayout("body");
				} else {
					body = new ParallelChildrenLayout("body");
				}
			} else if (getStep().getRuntime().getCustomData() != null) {
				body = getStep().renderCustomRuntimeData("body", getStep().getRuntime().getCustomData());
				if (body == null)
					body = new WebMarkupContainer("body");
				body.add(AttributeAppender.append("class", "px-3 pb-2"));
			} else {
				body = new WebMarkupContainer("body");
			}
			add(body);
		}
		
		/**
		 * A missing set for the configuration means nothing is collapsed.
		 */
		private boolean isCollapsed() {
			Set<String> collapsedSteps = WebSession.get().getCollapsedSteps().get(Context.getConfiguration().getId());
			return collapsedSteps != null && collapsedSteps.contains(getStep().getName());
		}
		
		private Step getStep() {
			return (Step) getDefaultModelObject();
		}
		
		@Override
		protected void onComponentTag(ComponentTag tag) {
			super.onComponentTag(tag);
			
			String cssClass = tag.getAttribute("class");
			if (cssClass != null)
				cssClass += " step";
			else 
				cssClass = " step";
			
			Configuration current = Context.getConfiguration();
			String stepName = getStep().getPath().getLastElement().getStepName();
			Configuration declarer = current.findStepDeclarer(stepName);
			
			if (declarer != null && !current.getId().equals(declarer.getId()))
				cssClass += " inherited";
			
			if (getStep() instanceof FailSafeStep)
				cssClass += " error";
			else
				cssClass += " " + getStep().getStatus().name().toLowerCase();
			
			if (getStep() instanceof SequentialStep)
				cssClass += " sequential";
			else if (getStep() instanceof ParallelStep)
				cssClass += " parallel";
			if (getStep() instanceof CompositeStep)
				cssClass += " composite";
			if (getStep().isMaster())
				cssClass += " master";
			tag.put("class", cssClass);
		}

		/**
		 * Gathers the paths of every step in the build and lets this step's path select its own
		 * children from them.
		 */
		private List<StepPath> getChildren() {
			Build build = Context.getBuild();
			List<StepPath> paths = new ArrayList<>();
			for (Step each: build.getSteps()) {
				paths.add(each.getPath());
			}
			return getStep().getPath().findChildren(paths);
		}
		
		private class SerialChildrenLayout extends Fragment {

			public SerialChildrenLayout(String id) {
				// Stacks the children vertically, one StepView per child path, using the panel's
				// "sequentialFrag" markup.
				super(id, "sequentialFrag", StepStatusPanel.this);
				
				add(new ListView<StepPath>("children", getChildren()) {

					@Override
					protected void populateItem(ListItem<StepPath> item) {
						item.add(new StepView("step", item.getModelObject()));
					}
					
				});
			}

		}
		
		private class ParallelChildrenLayout extends Fragment {

			public ParallelChildrenLayout(String id) {
				// Uses the panel's "parallelFrag" markup, giving each child StepView a generated
				// id from the RepeatingView.
				super(id, "parallelFrag", StepStatusPanel.this);

				RepeatingView childrenView = new RepeatingView("children");
				
				for (StepPath child: getChildren()) {
					childrenView.add(new StepView(childrenView.newChildId(), child));
				}
				
				add(childrenView);
			}

		}
		
	}
}
