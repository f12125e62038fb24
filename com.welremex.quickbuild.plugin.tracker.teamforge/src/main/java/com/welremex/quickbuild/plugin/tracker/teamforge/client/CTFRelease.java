package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.frs.FrsFileSoapDO;
import com.collabnet.ce.soap50.webservices.frs.ReleaseSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

/**
 * A release of a file release package.
 */
public class CTFRelease extends CTFItem {

	private static final long serialVersionUID = 1L;

	CTFRelease(CTFObject parent, ReleaseSoapDO data) {
		super(parent, data);
	}

	/**
	 * The file of this release with the given title, or null.
	 */
	public CTFReleaseFile getFileByTitle(String title) {
		try {
			for (FrsFileSoapDO each: app.getFrsAppSoap().getFrsFileList(app.getSessionId(), getId())) {
				if (each.getTitle().equals(title))
					return new CTFReleaseFile(this, each);
			}
			return null;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Adds an uploaded file to the release under the given name.
	 */
	public CTFReleaseFile addFile(String fileName, String mimeType, CTFFile file) {
		try {
			return new CTFReleaseFile(this, app.getFrsAppSoap().createFrsFile(app.getSessionId(), getId(), 
					fileName, mimeType, file.getId()));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}
}
