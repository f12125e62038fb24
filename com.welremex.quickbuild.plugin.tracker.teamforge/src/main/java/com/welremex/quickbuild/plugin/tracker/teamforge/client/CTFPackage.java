/*
 * Wraps a file release package. It finds a release by exact title or creates one, each time
 * through the file release service with the session of the app it was built with.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.frs.PackageSoapRow;
import com.collabnet.ce.soap50.webservices.frs.ReleaseSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

/**
 * A file release package of a project.
 */
public class CTFPackage extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final String title;

	CTFPackage(CollabNetApp app, PackageSoapRow data) {
		super(app, data.getId());
		// The title is copied once, when the object is built, and is not read again from the
		// server.
		title = data.getTitle();
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The release of this package with the given title, or null.
	 */
	public CTFRelease getReleaseByTitle(String title) {
		try {
			// The full release list is fetched on every call, and the first release whose title
			// matches exactly, case included, is returned.
			for (ReleaseSoapDO each: app.getFrsAppSoap().getReleaseList(app.getSessionId(), getId())) {
				if (each.getTitle().equals(title))
					return new CTFRelease(this, each);
			}
			// No release with that title gives null, not an exception.
			return null;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * @param status "active" or "pending"
	 */
	public CTFRelease createRelease(String title, String description, String status, String maturity) {
		try {
			// The record returned by the server becomes the new release, with this package as its
			// parent.
			return new CTFRelease(this, app.getFrsAppSoap().createRelease(app.getSessionId(), getId(), 
					title, description, status, maturity));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}
}
