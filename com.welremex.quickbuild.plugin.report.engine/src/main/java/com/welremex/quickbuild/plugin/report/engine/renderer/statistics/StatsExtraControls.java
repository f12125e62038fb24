/*
 * Two Ajax checkboxes edit the parent panel's chartOption.excludingFailed and
 * chartOption.ignoreNoBuildDays through property models. Each change broadcasts ChartOptionChanged
 * breadth-first from the parent with the Ajax target, so panels listening under it can refresh.
 * Each checkbox sits in a container whose style is computed at render time: the excluding box is
 * hidden unless the parent reports excluding-failed support, and the no-build-days box is hidden
 * when grouping by version.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.ChartOptionChanged;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;

public class StatsExtraControls extends Panel {
	
	private static final long serialVersionUID = 1L;

	public StatsExtraControls(String id, final StatisticsPanel parentPanel) {
		super(id);
		// Lets this panel be targeted for Ajax repainting.
		setOutputMarkupId(true);		

		WebMarkupContainer excludingContainer = new WebMarkupContainer("excludingContainer");
		excludingContainer.setOutputMarkupId(true);		
		add(excludingContainer);
		
		// The style is worked out on each render, and hiding it with CSS keeps the checkbox in the
		// markup.
		excludingContainer.add(new AttributeModifier("style", new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				if (parentPanel.hasExcludingFailed())
					return "";
				else
					return "display: none;";
			}
		}));
		
		// The property path is resolved against parentPanel on every read and write, so the
		// checkbox always edits the parent's current chartOption.
		AjaxCheckBox ckExcludingFailed = new AjaxCheckBox("excludingFailed", 
				new PropertyModel<Boolean>(parentPanel, "chartOption.excludingFailed")) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// A BREADTH broadcast reaches the parent first, then its descendants.
				send(parentPanel, Broadcast.BREADTH, new ChartOptionChanged(target));
			}
		};
		excludingContainer.add(ckExcludingFailed);
		
		WebMarkupContainer ignoreContainer = new WebMarkupContainer("ignoreContainer");
		ignoreContainer.setOutputMarkupId(true);		
		add(ignoreContainer);
		
		ignoreContainer.add(new AttributeModifier("style", new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				// Hidden when points are grouped by version, shown for the other groupings.
				if (parentPanel.chartOption.getGroupOption()==GroupOption.BY_VERSION)
					return "display: none;";
				else
					return "";
			}
		}));
		
		AjaxCheckBox ckIgnoreNoBuildDays = new AjaxCheckBox("ignoreNoBuildDays", 
				new PropertyModel<Boolean>(parentPanel, "chartOption.ignoreNoBuildDays")) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				send(parentPanel, Broadcast.BREADTH, new ChartOptionChanged(target));
			}
		};
		ignoreContainer.add(ckIgnoreNoBuildDays);
	}	
}
