package com.welremex.quickbuild.plugin.alert.engine.web.components;

import com.welremex.quickbuild.model.Alert;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;

/**
 * Shows an alert priority by its initial (L, M, H), styled with the CSS class "priority-" plus
 * the lower-cased priority and titled with its name.
 */
public class PriorityLabel extends Label {

	private static final long serialVersionUID = 1L;

	public PriorityLabel(String id, Alert.AlertPriority priority) {
		super(id, priority == null ? "" : priority.name().substring(0, 1));
		if (priority != null) {
			add(AttributeAppender.append("class", "priority priority-" + priority.name().toLowerCase()));
			add(AttributeAppender.append("title", priority.name()));
		}
	}

}
