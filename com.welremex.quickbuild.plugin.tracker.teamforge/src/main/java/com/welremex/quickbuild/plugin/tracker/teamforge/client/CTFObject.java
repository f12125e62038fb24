package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import java.io.Serializable;

/**
 * An object on the TeamForge server, known by its id and reached through the session it was
 * read with.
 */
public abstract class CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final transient CollabNetApp app;

	private final String id;

	protected CTFObject(CollabNetApp app, String id) {
		this.app = app;
		this.id = id;
	}

	protected CTFObject(CTFObject parent, String id) {
		this(parent.app, id);
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		if (this instanceof ObjectWithTitle)
			return ((ObjectWithTitle) this).getTitle() + " (" + id + ")";
		return id;
	}
}
