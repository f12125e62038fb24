/*
 * Builds a Wicket panel that summarises one build: its description, a summary box coloured by
 * status, error details, step status and panels added by plugins. The summary box holds the id,
 * status, branch, times, requester, canceller, dependency counts with hover popups, and custom
 * columns filtered by script. Every value is read through Context.getBuild(). Most labels use
 * read-only or loadable detachable models, so they re-read the build on each render or once per
 * request. The description, cancel and branch titles, the chosen custom columns and the step
 * status choice are fixed when the panel is constructed.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.BuildDependenceManager;
import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Build.Status;
import com.welremex.quickbuild.model.BuildDependence;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.customcolumn.CustomColumnConfig;
import com.welremex.quickbuild.setting.configuration.customcolumn.build.BuildCustomColumn;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.build.BuildDurationPanel;
import com.welremex.quickbuild.web.component.build.BuildErrorMessage;
import com.welremex.quickbuild.web.component.build.BuildListPanel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class BuildOverview extends Panel {

	public BuildOverview(String panelId) {
		super(panelId);
		
		// The description is passed as a plain value rather than a model, so it is captured once
		// at construction. Escaping is turned off so its markup renders as HTML.
		Label descriptionLabel = new Label("description", Context.getBuild().getDescription());
		descriptionLabel.setEscapeModelStrings(false);
		// Visibility is also decided only once here; the label is hidden when the build has no
		// description.
		descriptionLabel.setVisible(Context.getBuild().getDescription() != null);
		add(descriptionLabel);
		
		WebMarkupContainer summary = new WebMarkupContainer("summary") {
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// Keeps whatever class the markup already declares and appends one colour class,
				// separated by a space. The colour is chosen from the status on every render.
				String cssClasses = tag.getAttribute("class") + " ";
				
				Status status = Context.getBuild().getStatus();
				// For example, a TIMEOUT build whose markup class is "box" renders as class "box
				// purple". Any status not named in these branches falls through to gray.
				if (status == Status.SUCCESSFUL || status == Status.RECOMMENDED)
					cssClasses += "green";
				else if (status == Status.FAILED)
					cssClasses += "red";
				else if (status == Status.CANCELLED || status == Status.TIMEOUT)
					cssClasses += "purple";
				else if (status == Status.RUNNING)
					cssClasses += "yellow";
				else
					cssClasses += "gray";
				
				tag.put("class", cssClasses);
			}
		};
		add(summary);

		WebMarkupContainer cancelTitle = new WebMarkupContainer("cancelTitle");
		// These two title containers get their visibility once at construction. The matching
		// branch and canceller labels below recompute theirs in onConfigure.
		cancelTitle.setVisible(Context.getBuild().isCancelled());		
		summary.add(cancelTitle);
		
		WebMarkupContainer branchTitle = new WebMarkupContainer("branchTitle");
		branchTitle.setVisible(Context.getBuild().getShortBranch() != null);		
		summary.add(branchTitle);
		
		summary.add(new Label("id", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return Context.getBuild().getId();
			}
			
		}));
		
		summary.add(new Label("status", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				// The enum name is lower-cased and then capitalised, so SUCCESSFUL is shown as
				// "Successful".
				return WordUtils.capitalize(Context.getBuild().getStatus().name().toLowerCase());
			}
			
		}));
	
		summary.add(new Label("branch", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return Context.getBuild().getShortBranch();
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// onConfigure runs before each render, so the branch label follows the build's
				// current short branch.
				setVisible(Context.getBuild().getShortBranch() != null);
			}
			
		});
		
		summary.add(new Label("beginDate", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return DateUtils.formatDateTime(Context.getBuild().getBeginDate());
			}
			
		}));
		
		// The duration panel receives a model of the whole build rather than a preformatted value.
		summary.add(new BuildDurationPanel("duration", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return Context.getBuild();
			}
			
		}));
		
		summary.add(new Label("requester", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return Context.getBuild().getRequesterName();
			}
			
		}));
		
		summary.add(new Label("canceller", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return Context.getBuild().getCancellerName();
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(Context.getBuild().isCancelled());
			}
			
		});		
		
		WebMarkupContainer dependentLink = new WebMarkupContainer("dependentLink");
		dependentLink.add(new Label("dependentCount", new LoadableDetachableModel() {

			@Override
			protected Object load() {
				// Counts dependence rows whose dependency is this build, which are the builds that
				// depend on it. The detachable model runs this query at most once per request.
				SearchCriteria criteria = new SearchCriteria(
						new Criterion[]{Restrictions.eq("dependency", Context.getBuild())});
				return BuildDependenceManager.instance.count(criteria);
			}
			
		}));
		dependentLink.add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String contentId) {
				Build build = Context.getBuild();
				// The popup content is created when the popup is requested. It shows a message
				// when there are no dependents, otherwise a list of the dependent build of each
				// dependence row.
				if (build.getDependents().isEmpty()) {
					return new Label(contentId, "No other build is using this build as dependency.");
				} else {
					return new BuildListPanel(contentId, new LoadableDetachableModel<List<Build>>() {

						@Override
						protected List<Build> load() {
							List<Build> builds = new ArrayList<>();
							for (BuildDependence dependency: Context.getBuild().getDependents()) {
								builds.add(dependency.getDependent());
							}
							return builds;
						}
						
					});
				}
			}
			
		}.hoverMode(true));
		
		summary.add(dependentLink);
		
		WebMarkupContainer dependencyLink = new WebMarkupContainer("dependencyLink");
		dependencyLink.add(new Label("dependencyCount", new LoadableDetachableModel() {

			@Override
			protected Object load() {
				// This mirrors the count above from the other side: rows where this build is the
				// dependent, which gives the number of builds it uses as dependencies.
				SearchCriteria criteria = new SearchCriteria(
						new Criterion[]{Restrictions.eq("dependent", Context.getBuild())});
				return BuildDependenceManager.instance.count(criteria);
			}
			
		}));
		dependencyLink.add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String contentId) {
				Build build = Context.getBuild();
				if (build.getDependencies().isEmpty()) {
					return new Label(contentId, "This build does not use any dependencies from other builds.");
				} else {
					return new BuildListPanel(contentId, new LoadableDetachableModel<List<Build>>() {

						@Override
						protected List<Build> load() {
							List<Build> builds = new ArrayList<>();
							for (BuildDependence dependency: Context.getBuild().getDependencies()) {
								builds.add(dependency.getDependency());
							}
							return builds;
						}
						
					});
				}
			}
			
		}.hoverMode(true));
		
		summary.add(dependencyLink);
		
		// Columns are filtered once at construction. Each column's condition script is evaluated
		// and its result cast to Boolean, and the column is kept only when the result is true. A
		// missing config or a null column list yields no columns.
		List<BuildCustomColumn> customColumns = new ArrayList<>();
		CustomColumnConfig customColumnConfig = Context.getConfiguration().findCustomColumnConfig();
		if (customColumnConfig != null && customColumnConfig.getBuildCustomColumns() != null) {
			for (BuildCustomColumn column: customColumnConfig.getBuildCustomColumns()) {
				if ((Boolean)ScriptEngine.instance.evaluate(column.getCondition(), Context.buildEvalContext(column, null)))
					customColumns.add(column);
			}
		}
		
		// The names and values list views share the same filtered list in the same order, so each
		// header lines up with its value by position.
		summary.add(new ListView<BuildCustomColumn>("customColumnNames", customColumns) {

			@Override
			protected void populateItem(ListItem<BuildCustomColumn> item) {
				item.add(new Label("customColumnName", item.getModelObject().getName()));
			}
			
		});
		
		summary.add(new ListView<BuildCustomColumn>("customColumnValues", customColumns) {

			@Override
			protected void populateItem(ListItem<BuildCustomColumn> item) {
				// The value comes from the column's value provider for the build when the item is
				// populated. Escaping is off so the provider's markup renders as HTML.
				item.add(new MultilineText("customColumnValue", 
						item.getModelObject().getValueProvider().getValue(Context.getBuild())).setEscapeModelStrings(false));
			}
			
		});
		
		WebMarkupContainer errorContainer = new WebMarkupContainer("errorContainer") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The error section appears only once the build has finished and reports errors.
				// This check is repeated on every render.
				setVisible(Context.getBuild().hasErrors() && Context.getBuild().isFinished());
			}
			
		};
		add(errorContainer);
		
		// The descriptionLabel variable is reused to hold the build error component. The
		// description label added earlier stays on the page unchanged.
		descriptionLabel = new BuildErrorMessage("error", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return Context.getBuild().getErrorMessage();
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(Context.getBuild().getErrorMessage() != null);
			}
			
		};
		errorContainer.add(descriptionLabel);
		
		errorContainer.add(new ListView<StepErrorInfo>("steps", new LoadableDetachableModel<List<StepErrorInfo>>() {

			@Override
			protected List<StepErrorInfo> load() {
				List<StepErrorInfo> stepErrors = new ArrayList<>();
				// Each step runtime with a non-null error message becomes one StepErrorInfo, with
				// its map key parsed into a StepPath. Entries come out in the map's iteration
				// order.
				for (Map.Entry<String, StepRuntime> entry: Context.getBuild().getStepRuntimes().entrySet()) {
					if (entry.getValue().getErrorMessage() != null) {
						StepErrorInfo info = new StepErrorInfo();
						info.stepPath = StepPath.fromString(entry.getKey());
						info.errorMessage = entry.getValue().getErrorMessage();
						info.nodeAddress = entry.getValue().getNodeAddress();
						stepErrors.add(info);
					}
				}
				return stepErrors;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem item) {
				final StepErrorInfo stepError = (StepErrorInfo) item.getModelObject();
				
				// The step path is rendered with " > " as separator. When a node address was
				// recorded, " @ " and that address are appended.
				if (stepError.nodeAddress != null)
					item.add(new Label("name", stepError.stepPath.toString(" > ") + " @ " + stepError.nodeAddress));
				else
					item.add(new Label("name", stepError.stepPath.toString(" > ")));
				
				// stepError is final so the anonymous link can capture it. The link opens the
				// step's log page in a resizable, scrollable popup window. It is shown only to
				// users holding the ACCESS_BUILD_LOG permission, and that check is repeated on
				// each render.
				Link link = new Link("logLink") {

					@Override
					public void onClick() {
						setResponsePage(StepLogPage.class, StepLogPage.params4(
								Context.getBuild().getId(), stepError.stepPath));
					}
						
					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_LOG.name()));
					}
					
				};
				link.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
				item.add(link);
				
				Label label = new BuildErrorMessage("error", new Model<String>(stepError.errorMessage));
				item.add(label);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Reads the list loaded by the detachable model and hides the steps section when
				// no step reported an error.
				setVisible(!((List<?>)getDefaultModelObject()).isEmpty());
			}
			
		});
		
		// The step status panel is added only if the build is running at construction time and the
		// user has ACCESS_BUILD_STEPS. Otherwise a hidden placeholder takes the "stepStatus" id,
		// because Wicket needs a component for every id in the markup.
		if (Context.getBuild().isRunning() && SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_STEPS.name())) {
			add(new StepStatusPanel("stepStatus"));
		} else {
			WebMarkupContainer stepStatusContainer = new WebMarkupContainer("stepStatus");
			stepStatusContainer.setVisible(false);
			add(stepStatusContainer);
		}

		add(new ListView<PanelCreator>("contributions", new LoadableDetachableModel<List<PanelCreator>>() {

			@Override
			protected List<PanelCreator> load() {
				List<BuildOverviewContribution> contributions = 
						PluginManager.instance.getExtensions(BuildOverviewContribution.class);

				// Sorts contributions by ascending getOrder through subtraction. For example,
				// orders 20 and 10 give 10, a positive result, so the contribution with order 10
				// comes first.
				Collections.sort(contributions, new Comparator<BuildOverviewContribution>() {

					@Override
					public int compare(BuildOverviewContribution contrib1,	BuildOverviewContribution contrib2) {
						return contrib1.getOrder() - contrib2.getOrder();
					}
					
				});
				
				List<PanelCreator> creators = new ArrayList<>();
				
				// Panel creators are concatenated in contribution order, and a contribution
				// returning a null list adds nothing.
				for (BuildOverviewContribution contrib: contributions) {
					List<PanelCreator> contribCreators = contrib.getPanelCreators();
					if (contribCreators != null)
						creators.addAll(contribCreators);
				}
				return creators;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<PanelCreator> item) {
				PanelCreator provider = item.getModelObject();
				// Each creator builds its panel under the id "panel". setRenderBodyOnly(true)
				// drops the panel's own wrapping tag from the output.
				item.add(provider.newPanel("panel").setRenderBodyOnly(true));
			}
			
		});
	}

	/**
	 * A serializable holder for one failed step's path, error message and node address, used as
	 * the item model of the steps list view.
	 */
	private static class StepErrorInfo implements Serializable {
		
		StepPath stepPath;
		
		String errorMessage;
		
		String nodeAddress;
		
	}
}
