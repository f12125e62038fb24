package com.welremex.quickbuild.plugin.tracker.teamforge.client;

/**
 * A file uploaded to the server's file storage, to be attached to a release or document by id.
 */
public class CTFFile extends CTFObject {

	private static final long serialVersionUID = 1L;

	CTFFile(CollabNetApp app, String id) {
		super(app, id);
	}
}
