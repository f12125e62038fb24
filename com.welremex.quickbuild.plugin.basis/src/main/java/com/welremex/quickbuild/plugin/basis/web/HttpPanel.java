package com.welremex.quickbuild.plugin.basis.web;

import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

/**
 * Shows the content of a URL in a frame. With a positive refresh interval (in seconds) the frame
 * is rendered again, and so reloaded, at that interval.
 */
@SuppressWarnings("serial")
public class HttpPanel extends Panel {

	public HttpPanel(String id, String url, int refreshInterval) {
		super(id);
		
		WebMarkupContainer container = new WebMarkupContainer("container");
		container.setOutputMarkupId(true);
		add(container);
		
		WebMarkupContainer frame = new WebMarkupContainer("frame");
		frame.add(AttributeAppender.replace("src", Model.of(url)));
		container.add(frame);
		
		if (refreshInterval > 0)
			container.add(new AjaxSelfUpdatingTimerBehavior(Duration.seconds(refreshInterval)));
	}

}
