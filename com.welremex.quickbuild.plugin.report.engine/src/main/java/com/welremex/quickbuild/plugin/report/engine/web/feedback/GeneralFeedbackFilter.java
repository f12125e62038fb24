/*
 * Accepts only feedback messages that have no reporter component, so that messages not tied to any
 * component reach the panel using this filter.
 */
package com.welremex.quickbuild.plugin.report.engine.web.feedback;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;

public class GeneralFeedbackFilter implements IFeedbackMessageFilter {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean accept(FeedbackMessage message) {
		if(message.getReporter()==null)
			return true;
		else
			return false;
	}
}
