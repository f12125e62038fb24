/*
 * Base panel for statistics view options. It builds a form supplied by the subclass and adds two
 * shared checkboxes to it: one excludes failed builds and one ignores days with no builds. Both
 * are bound through property paths to the parent panel's view option and report changes to it as
 * GRAPH_OPTION_CHANGED. Each checkbox sits in a container whose inline style hides it when it does
 * not apply. onAjaxEvent re-renders those containers so their visibility follows the current
 * options.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEventType;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;

public abstract class CommonOptionPanel extends Panel implements AjaxObserver {

	private static final long serialVersionUID = 1L;

	protected final AbstractStatisticsPanel parentPanel;

	private final Form form;

	protected abstract Form createForm(String id);

	public CommonOptionPanel(String id, AbstractStatisticsPanel parent) {
		super(id);
		setOutputMarkupId(true);
		this.parentPanel = parent;
		// createForm runs inside this constructor, before the subclass's own field initializers
		// and constructor body. An implementation must not depend on subclass fields.
		form = createForm("comparisonForm");
		form.setOutputMarkupId(true);
		addCommonOptions(form);
		add(form);
	}
	
	protected void addCommonOptions(Form form) {
		WebMarkupContainer excludingContainer = new WebMarkupContainer("excludingContainer");
		excludingContainer.setOutputMarkupId(true);
		form.add(excludingContainer);			
		// The style is recomputed on every render. The container is shown only when the parent
		// panel says excluding failed builds is relevant.
		excludingContainer.add(new AttributeModifier("style", true, new AbstractReadOnlyModel() {

					private static final long serialVersionUID = 1L;

					@Override
					public Object getObject() {
						if (parentPanel.needExcludingFailed())
							return "";
						else
							return "display: none;";
					}

				}));

		// The property path writes straight into the parent's view option, so the value is already
		// updated when onUpdate asks the parent to react.
		AjaxCheckBox ckExcludingFailed = new AjaxCheckBox("excludingFailed",
				new PropertyModel(parentPanel, "viewOption.excludingFailed")) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				parentPanel.onViewOptionChanged(target, AjaxEventType.GRAPH_OPTION_CHANGED, null);
			}
		};
		excludingContainer.add(ckExcludingFailed);

		WebMarkupContainer ignoreContainer = new WebMarkupContainer("ignoreContainer");
		ignoreContainer.setOutputMarkupId(true);
		form.add(ignoreContainer);
		ignoreContainer.add(new AttributeModifier("style", true, new AbstractReadOnlyModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public Object getObject() {
				// Days with no builds only matter when grouping by time. Grouping by version hides
				// this option.
				if (parentPanel.getViewOption().getGroupOption() == GroupOption.BY_VERSION)
					return "display: none;";
				else
					return "";
			}

		}));

		AjaxCheckBox ckIgnoreNoBuildDays = new AjaxCheckBox("ignoreNoBuildDays",
				new PropertyModel(parentPanel, "viewOption.ignoreNoBuildDays")) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				parentPanel.onViewOptionChanged(target, AjaxEventType.GRAPH_OPTION_CHANGED, null);
			}
		};
		ignoreContainer.add(ckIgnoreNoBuildDays);

	}
	
	/**
	 * Looks up the containers by the ids set in addCommonOptions. Re-rendering them re-evaluates
	 * their style models after any option change.
	 */
	public void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event) {
		target.addComponent(form.get("excludingContainer"));
		target.addComponent(form.get("ignoreContainer"));			
	}
	
}
