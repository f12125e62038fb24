/*
 * Renders failed-command reports, turning issue keys into Trac ticket links through a fresh
 * TracTracker.
 */
package com.welremex.quickbuild.plugin.tracker.trac.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;

public class FailedCommandsRenderer extends com.welremex.quickbuild.plugin.tracker.core.renderer.FailedCommandsRenderer {
	private static final long serialVersionUID = 1L;

	public FailedCommandsRenderer(ReportCategory category) {
		super(category);
	}

	@Override
	protected String getIssueKeyLink(String issueKey) {
		TracTracker tracker = new TracTracker();
		String result = tracker.formatIssueLink(issueKey, issueKey);
		
		// A null or empty key is returned unchanged instead of the formatted link.
		if (Strings.isNullOrEmpty(issueKey)) {
			return issueKey;
		}

		return result;
	}

}
