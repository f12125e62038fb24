/*
 * Renders a single external link pointing at the given URL, used as passed in.
 */
package com.welremex.quickbuild.web.page.build;

import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class StepRemoteBuildInfoPanel extends Panel {

	public StepRemoteBuildInfoPanel(String id, String link) {
		super(id);
		add(new ExternalLink("link", link));
	}

}
