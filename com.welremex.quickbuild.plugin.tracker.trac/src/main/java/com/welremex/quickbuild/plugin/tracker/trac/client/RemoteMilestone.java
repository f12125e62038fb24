package com.welremex.quickbuild.plugin.tracker.trac.client;

import java.util.Date;
import java.util.Map;

/**
 * A Trac milestone as answered by ticket.milestone.get: a struct with name, description, due and
 * completed. Trac gives 0 for a due or completed date that is not set.
 */
public class RemoteMilestone {

	private final String name;

	private final String description;

	private final Date due;

	private final Date completed;

	public RemoteMilestone(Map<String, Object> map) {
		name = (String) map.get("name");
		description = (String) map.get("description");
		due = toDate(map.get("due"));
		completed = toDate(map.get("completed"));
	}

	private static Date toDate(Object value) {
		if (value instanceof Date)
			return (Date) value;
		return null;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getDue() {
		return due;
	}

	public Date getCompleted() {
		return completed;
	}

	public boolean isCompleted() {
		return completed != null;
	}
}
