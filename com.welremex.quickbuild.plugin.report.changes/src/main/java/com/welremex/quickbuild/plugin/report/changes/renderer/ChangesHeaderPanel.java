/*
 * Renders the header of a changes report: a title that names the comparison build, an optional
 * description, and a form for picking the earlier build to compare against. The form turns the
 * user's input (either "#id" or a version string) or a shortcut into a build of the current
 * configuration. It then broadcasts a ComparisonBuildChanged event breadth-first, starting at the
 * parent report panel. onEvent here re-renders the title when that event arrives. The title reads
 * the comparison build from SessionData, so it shows the new choice only once a listener has
 * stored it in the session.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.DefaultReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.web.BuildChoice;
import com.welremex.quickbuild.util.Pair;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class ChangesHeaderPanel extends Panel {

	/**
	 * The report panel whose renderer supplies the title and description; comparison events are
	 * broadcast from it.
	 */
	protected DefaultReportPanel parentPanel;
	
	public ChangesHeaderPanel(String id, DefaultReportPanel parentPanel) {
		super(id);
		
		this.parentPanel = parentPanel;
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
		// The model is evaluated on every render, and the label has an output markup id, so an
		// Ajax refresh picks up a new comparison build. Escaping is off because getTitle embeds a
		// span and a hyperlink.
		add(new Label("title", new AbstractReadOnlyModel<String>(){

			@Override
			public String getObject() {
				return getTitle();
			}}).setOutputMarkupId(true)
				   .setEscapeModelStrings(false));
		String description = parentPanel.getRenderer().getDescription();
		// The description label is hidden when the renderer's description is null or empty.
		add(new Label("description", description).setEscapeModelStrings(false)
			   .setVisible(!Strings.isNullOrEmpty(description)));
		add(new ComparisonForm("comparisonForm"));
	}
	
	private class ComparisonForm extends Form<Void> {
		/**
		 * Bound to the BuildChoice through a PropertyModel that names this field as
		 * "buildVersion", so renaming it breaks the binding. The literal "VERSION" is the
		 * placeholder meaning no comparison build.
		 */
		private String buildVersion;
		
		public ComparisonForm(String id) {
			super(id);
			setOutputMarkupId(true);

			add(new Label("buildChoiceLabel", getBuildChoiceLabel()));

			// The input starts from the current comparison build, or from the placeholder when
			// there is none.
			Build comparingBuild = ChangesHelper.getComparisonBuild();
			
			if (comparingBuild == null)
				buildVersion = "VERSION";
			else
				buildVersion = comparingBuild.getVersion();
			
			AjaxButton submit = new AjaxButton("submitBtn") {
				
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);

					// Empty input, or the placeholder in any letter case, goes to the else branch,
					// which broadcasts null and so clears the comparison.
					if (!StringUtils.isEmpty(buildVersion) && !buildVersion.equalsIgnoreCase("VERSION")) {
						Build build;
						// A leading '#' means the rest is a build id: "#42" looks up id 42, while
						// "#abc" fails to parse and shows a format error. A found build must
						// belong to the current configuration.
						if (buildVersion.charAt(0) == '#') {
							try {
								Long id = Long.valueOf(buildVersion.substring(1));
								build = buildManager.get(id);
								if (build == null 
										|| build.getConfiguration().getId().longValue() 
										!= Context.getConfiguration().getId().longValue()) {
									getSession().error("No build found in current configuration with such id");
									
									target.add(form);
									return;
								}
								
							} catch (NumberFormatException e) {
								getSession().error("Invalid format of build id, please use below format: "
										+ "#buildId or just input build version.");
								target.add(form);
								return;
							}
						} else {
							// Any other input is taken as a version, and the newest build of this
							// configuration with that version is used: ids are sorted descending
							// and only the first result is fetched.
							SearchCriteria criteria = new SearchCriteria(new Criterion[] {
									Restrictions.eq("version", buildVersion), 
									Restrictions.eq("configuration", Context.getConfiguration())},
									new Order[] {Order.desc("id")});
							List<Build> builds = buildManager.search(criteria, 0, 1);
							if (builds.isEmpty()) {
								getSession().error("Can't find any build with such version.");
								target.add(form);
								return;
							} else {
								build = builds.get(0);
							}
						}
						
						// Builds later than the current one are rejected. For example, if the
						// current build is 100, an input of id 120 gives an error, while id 100
						// returns without a refresh or an event, so the existing comparison stays.
						if (build.getId() > Context.getBuild().getId()) {
							getSession().error("Only can compare with the previous build.");
							target.add(form);
							return;
						}
						
						if (build.getId().longValue() == Context.getBuild().getId().longValue())
							return;
						
						Pair<Long, String> comparisonBuild = new Pair<>(build.getId(), build.getVersion());
						
						// The form is added to the target before broadcasting, so its new value
						// and any session messages are rendered in the same response.
						target.add(form); 
						send(parentPanel, Broadcast.BREADTH, new ComparisonBuildChanged(target, comparisonBuild));
					} else {
						target.add(form);
						send(parentPanel, Broadcast.BREADTH, new ComparisonBuildChanged(target, null));
					}
				}
				
				// Left empty, so a failed form validation adds nothing to the Ajax response.
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				};
			};
			add(submit);
			// Pressing Enter in the form submits through this Ajax button.
			setDefaultButton(submit);
			
			add(new BuildChoice("comparingPanel", new PropertyModel<String>(this, "buildVersion")) {
				
				@Override
				protected void OnShortcut(BuildShortcut shortcut, AjaxRequestTarget target) {
					Build build;
					switch(shortcut) {
					case PREVIOUS_SUCCESSFUL:
						build = BuildUtils.getPrevious(Build.Status.SUCCESSFUL);
						break;
					case LATEST_RECOMMENDED:
						build = BuildUtils.getPrevious(Build.Status.RECOMMENDED);
						break;
					case PREVIOUS_FAILED:
						build = BuildUtils.getPrevious(Build.Status.FAILED);
						break;
					case ALL_BUILDS:
						build = Quickbuild.getInstance(BuildManager.class).getFirst(Context.getConfiguration());
						break;
					default:
						build = null;
						break;
					}
					Pair<Long, String> comparisonBuild;
					if (build == null) {
						buildVersion = "VERSION";
						comparisonBuild = null;
					} else {
						buildVersion = build.getVersion();
						comparisonBuild = new Pair<>(build.getId(), build.getVersion());
					}

					target.add(ComparisonForm.this);
					send(parentPanel, Broadcast.BREADTH, new ComparisonBuildChanged(target, comparisonBuild));
				}

				@Override
				protected CharSequence getBuildChangedJavascript(BuildFragment build) {
					StringBuilder sb = new StringBuilder();
					sb.append("$('").append(ComparisonForm.this.getMarkupId()).append("').submit();");
					return sb.toString();
				}
			});
		}
	}
	
	/**
	 * Appends "(Since …)" with a hyperlink for the session's comparison build id to the renderer's
	 * title; with no comparison build, the plain title is returned.
	 */
	protected String getTitle() {
		String title = parentPanel.getRenderer().getTitle();
		
		Pair<Long, String> comparisonBuild = SessionData.get().getComparisonBuild();
		if (comparisonBuild != null) {
			title += " <span class='light-text'>(Since " + 
					BuildUtils.hyperlinkBuild(comparisonBuild.getFirst()) + ")</span>";
		}

		return title;
	}

	protected String getBuildChoiceLabel() {
		return "View changes since: ";
	}
	
	/**
	 * Only ComparisonBuildChanged is handled. It re-renders the component with id "title" added in
	 * onInitialize, so renaming that id breaks the refresh.
	 */
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof ComparisonBuildChanged) {
			ComparisonBuildChanged event = (ComparisonBuildChanged) sink.getPayload();
			event.getTarget().add(get("title"));
		}
	}
	
}
