/*
 * Renders a build's duration as one label whose text is recomputed on each render through a
 * detachable model. A build that has a stored duration shows that duration. Otherwise the time
 * elapsed since its begin date is measured against the current clock. A refresh behavior keeps
 * re-rendering the label while the build engine still returns the build for its id, so a running
 * build's time keeps advancing.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;

import java.util.Date;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class BuildDurationPanel extends Panel {

	public BuildDurationPanel(String id, IModel<Build> buildModel, final boolean shortFormat) {
		super(id, buildModel);
		add(new Label("duration", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				// With no stored duration, elapsed milliseconds come from the current time, e.g. a
				// build begun 90,000 ms ago yields 90000 before formatting.
				long duration;
				if (getBuild().getDuration() != null)
					duration = getBuild().getDuration();
				else
					duration = new Date().getTime() - getBuild().getBeginDate().getTime();
				
				// The shortFormat flag is captured from the constructor, so it is fixed for the
				// life of the panel.
				if (shortFormat) 
					return DateUtils.formatDurationShortWords(duration);
				else
					return DateUtils.formatDuration(duration);
			}
			
		}).add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				// A refresh is requested only while the engine can look the build up by its id.
				return BuildEngine.instance.getBuild(HibernateUtils.getId(getBuild())) != null;
			}
			
		}).setEscapeModelStrings(false));
	}

	public BuildDurationPanel(String id, IModel<Build> buildModel) {
		this(id, buildModel, false);
	}
	
	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}

}
