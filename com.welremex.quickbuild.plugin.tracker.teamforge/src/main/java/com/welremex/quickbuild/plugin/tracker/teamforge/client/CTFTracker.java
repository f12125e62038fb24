/*
 * Holds a tracker's id, title and icon file name as read from its list row, under a parent object,
 * and creates artifacts in that tracker through the tracker service.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.types.SoapFieldValues;
import com.collabnet.ce.soap50.webservices.tracker.TrackerSoapRow;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

public class CTFTracker extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final String title;

	private final String icon;

	CTFTracker(CTFObject parent, TrackerSoapRow data) {
		super(parent, data.getId());
		title = data.getTitle();
		icon = data.getIcon();
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * File name of the tracker icon under the server's tracker icon path.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Package-private; CollabNetApp.createArtifact reaches it after finding the tracker by title
	 * and passes empty flex fields. A RemoteException becomes a TrackerException.
	 */
	CTFArtifact createArtifact(String title, String description, String status, int priority, 
			String assignedTo, SoapFieldValues flexFields) {
		try {
			return new CTFArtifact(this, app.getTrackerAppSoap().createArtifact(app.getSessionId(), getId(), 
					title, description, status, priority, assignedTo, flexFields));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}
}
