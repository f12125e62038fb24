/*
 * Shows a build as a link, with its begin date formatted as e.g. "MMM dd, yyyy HH:mm" beside it; a
 * null build gets a hidden date label.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A build link with its begin date; a missing build shows as N/A.
 */
public class BuildWithInfoPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public BuildWithInfoPanel(String id, BuildFragment build) {
		super(id);
		// Escaping is off, so the text from hyperlinkBuild is rendered as HTML.
		add(new Label("build", BuildUtils.hyperlinkBuild(build)).setEscapeModelStrings(false));
		// A null build is checked here so getBeginDate is never called on it.
		String date = build == null ? "" : DataTypes.DATE.asString(build.getBeginDate(), "MMM dd, yyyy HH:mm");
		add(new Label("date", date).setVisible(build != null));
	}

}
