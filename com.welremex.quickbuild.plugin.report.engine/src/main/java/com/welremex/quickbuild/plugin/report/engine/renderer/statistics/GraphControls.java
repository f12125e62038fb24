/*
 * Binds two drop-downs and a checkbox through property models to the parent panel's chart option,
 * so a user choice is written into that shared option before the Ajax handler runs. Each handler
 * then only sends an event to the parent panel, which reacts to the change. The comparison
 * sub-panel is rebuilt before every render from the current compare option.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.ChartOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.CompareOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.GroupOptionChanged;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;

/**
 * The chart controls of a statistics panel: how builds are grouped, what the primary series is
 * compared with, and the comparison choices for the picked compare option. Every change writes 
 * into the panel's chart option and is broadcast from the panel.
 */
public class GraphControls extends Panel {

	private static final long serialVersionUID = 1L;

	private final StatisticsPanel parentPanel;

	public GraphControls(String id, final StatisticsPanel parentPanel) {
		super(id);
		this.parentPanel = parentPanel;
		// Lets an Ajax response refer to this panel by its markup id.
		setOutputMarkupId(true);

		DropDownChoice<GroupOption> groupChoice = new DropDownChoice<GroupOption>("groupOption", 
				new PropertyModel<GroupOption>(parentPanel, "chartOption.groupOption"),
				new AbstractReadOnlyModel<List<GroupOption>>() {

					private static final long serialVersionUID = 1L;

					@Override
					public List<GroupOption> getObject() {
						// StatisticsPanel's getGroupOptions builds a new list on each call, so
						// removing BY_VERSION below does not carry over to later calls.
						List<GroupOption> options = parentPanel.getGroupOptions();
						if (parentPanel.isByVersionDisabled())
							options.remove(GroupOption.BY_VERSION);
						return options;
					}
					
				}, new IChoiceRenderer<GroupOption>() {

					private static final long serialVersionUID = 1L;

					public Object getDisplayValue(GroupOption object) {
						return object.getOptionName();
					}

					public String getIdValue(GroupOption object, int index) {
						// The enum constant name is the submitted id, so a posted value maps back
						// to the same option whatever its position in the list.
						return object.name();
					}
			
		});
		groupChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// By now the property model has stored the new group option in the chart option;
				// the event starts at the parent panel and goes breadth-first to its children.
				send(parentPanel, Broadcast.BREADTH, new GroupOptionChanged(target));
			}
			
		});
		add(groupChoice);

		DropDownChoice<CompareOption> compareChoice = new DropDownChoice<CompareOption>("compareOption", 
				new PropertyModel<CompareOption>(parentPanel, "chartOption.compareOption"),
				new AbstractReadOnlyModel<List<CompareOption>>() {

					private static final long serialVersionUID = 1L;

					@Override
					public List<CompareOption> getObject() {
						return parentPanel.getCompareOptions();
					}
			
				}, new IChoiceRenderer<CompareOption>() {

					private static final long serialVersionUID = 1L;

					public Object getDisplayValue(CompareOption object) {
						// Labels come from the parent panel; StatisticsPanel returns the option's
						// own name, and a subclass may return another label.
						return parentPanel.getCompareOptionLabel(object);
					}

					public String getIdValue(CompareOption object, int index) {
						return object.name();
					}
		});
		compareChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				send(parentPanel, Broadcast.BREADTH, new CompareOptionChanged(target));
			}
			
		});
		add(compareChoice);

		WebMarkupContainer pastContainer = new WebMarkupContainer("compareToPastContainer") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The compare-to-past checkbox is shown only in ONE_METRIC mode, matching
				// StatisticsPanel.isCompareToPast, which ignores the flag in every other mode.
				setVisible(parentPanel.getChartOption().getCompareOption() == CompareOption.ONE_METRIC);
			}
			
		};
		add(pastContainer);
		pastContainer.add(new AjaxCheckBox("compareToPast", 
				new PropertyModel<Boolean>(parentPanel, "chartOption.compareToPast")) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// The toggled flag is already in the chart option, so a general chart-option event
				// is enough here.
				send(parentPanel, Broadcast.BREADTH, new ChartOptionChanged(target));
			}
			
		});
	}

	@Override
	protected void onBeforeRender() {
		// Replacing the child before super.onBeforeRender lets the new comparison panel take part
		// in this same render, so a compare option change shows the matching choices.
		addOrReplace(createComparisonPanel("comparison"));
		super.onBeforeRender();
	}

	/**
	 * The choices belonging to the current compare option; none for a single metric.
	 */
	protected Component createComparisonPanel(String id) {
		switch (parentPanel.getChartOption().getCompareOption()) {
		case OTHER_METRICS:
			return new CompareOtherMetricsPanel(id, parentPanel);
		case OTHER_CONFIGURATION:
			return new CompareOtherConfigurationPanel(id, parentPanel);
		default:
			// ONE_METRIC, and any other option, get a hidden container, so the "comparison" id
			// still has a component.
			return new WebMarkupContainer(id).setVisible(false);
		}
	}

}
