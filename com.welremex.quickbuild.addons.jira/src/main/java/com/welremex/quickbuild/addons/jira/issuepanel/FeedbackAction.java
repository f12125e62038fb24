/*
 * Wraps a message in a styled div so an issue tab panel can show it as a success, notice or error
 * entry, kept off the All tab.
 */
package com.welremex.quickbuild.addons.jira.issuepanel;

import com.atlassian.jira.issue.tabpanels.GenericMessageAction;

public class FeedbackAction extends GenericMessageAction {
    public static enum Level {
        SUCCESS,
        NOTICE,
        ERROR,
    }

    static String buildFeedback(String message, Level level) { 
        // For ("Done", ERROR) this gives <div class="feedback-error">Done</div>; the message goes
        // in unescaped, so callers pass ready HTML.
        return "<div class=\"feedback-" + level.name().toLowerCase() + "\">" + message + "</div>";
    }
    
    public FeedbackAction(String message, Level level) {
        super(buildFeedback(message, level));
    }

    public boolean isDisplayActionAllTab()
    {
        return false;
    }
}
