/*
 * Wraps one file of a file release; delete removes it on the server through the file release
 * service and rethrows a RemoteException as TrackerException.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.frs.FrsFileSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

/**
 * A file of a file release.
 */
public class CTFReleaseFile extends CTFItem {

	private static final long serialVersionUID = 1L;

	CTFReleaseFile(CTFObject parent, FrsFileSoapDO data) {
		super(parent, data);
	}

	public void delete() {
		try {
			app.getFrsAppSoap().deleteFrsFile(app.getSessionId(), getId());
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}
}
