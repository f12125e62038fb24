package com.welremex.quickbuild.plugin.tracker.teamforge.renderer;

import java.io.Serializable;

/**
 * Id, title and icon URL of a TeamForge tracker, kept by the report panel to show artifact types.
 */
public class TrackerBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	private String icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
