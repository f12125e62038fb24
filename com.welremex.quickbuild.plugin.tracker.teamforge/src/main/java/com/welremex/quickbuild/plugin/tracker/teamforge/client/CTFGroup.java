/*
 * Represents a TeamForge user group, holding its id, full name and description. It can be built
 * from either a group row or a full group record. Its full name serves as its title, and addMember
 * adds a user to the group through the client's session.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.cemain.Group2SoapRow;
import com.collabnet.ce.soap50.webservices.cemain.GroupSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

public class CTFGroup extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final String fullName;
	private final String description;
	
	CTFGroup(CollabNetApp app, Group2SoapRow data) {
		super(app, data.getId());
		fullName = data.getFullName();
		description = data.getDescription();
	}
	
	CTFGroup(CollabNetApp app, GroupSoapDO data) {
		super(app, data.getId());
		fullName = data.getFullName();
		description = data.getDescription();
	}

	public String getFullName() {
		return fullName;
	}

	public String getDescription() {
		return description;
	}
	
	@Override
	public String getTitle() {
		return getFullName();
	}

	public void addMember(CTFUser u) {
		try {
			// Members are added by user name, not by id; a RemoteException is rethrown as a
			// TrackerException.
			app.icns.addGroupMember(app.getSessionId(), getId(), u.getUserName());
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

}
