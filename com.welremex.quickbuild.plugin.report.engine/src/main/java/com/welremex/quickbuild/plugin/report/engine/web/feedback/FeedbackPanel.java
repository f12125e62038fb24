package com.welremex.quickbuild.plugin.report.engine.web.feedback;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.feedback.IFeedbackMessageFilter;

/**
 * Feedback panel that keeps its markup id, so Ajax requests can repaint it, and shows the 
 * messages of one component or those a filter accepts.
 */
public class FeedbackPanel extends org.apache.wicket.markup.html.panel.FeedbackPanel {

	private static final long serialVersionUID = 1L;

	public FeedbackPanel(String id) {
		super(id);
		setOutputMarkupPlaceholderTag(true);
	}

	public FeedbackPanel(String id, IFeedbackMessageFilter filter) {
		super(id, filter);
		setOutputMarkupPlaceholderTag(true);
	}

	/**
	 * Shows only the messages reported by the given component.
	 */
	public FeedbackPanel(String id, Component reporter) {
		this(id, new ComponentFeedbackMessageFilter(reporter));
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(anyMessage());
	}

}
