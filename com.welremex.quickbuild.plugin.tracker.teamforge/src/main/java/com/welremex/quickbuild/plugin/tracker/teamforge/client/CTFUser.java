/*
 * Keeps the user name, full name, email and group names copied from server data at construction,
 * so later reads make no server calls.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.cemain.Group2SoapRow;
import com.collabnet.ce.soap50.webservices.cemain.UserSoapDO;

import java.util.LinkedHashSet;
import java.util.Set;

public class CTFUser extends CTFObject {

	private static final long serialVersionUID = 1L;

	private final String userName;

	private final String fullName;

	private final String email;

	/**
	 * The LinkedHashSet keeps groups in the order the server listed them and holds a full name
	 * once even if two groups give the same one.
	 */
	private final Set<String> groupNames = new LinkedHashSet<String>();

	CTFUser(CollabNetApp app, UserSoapDO data, Group2SoapRow[] groups) {
		super(app, data.getId());
		userName = data.getUsername();
		fullName = data.getFullName();
		email = data.getEmail();
		for (Group2SoapRow each: groups)
			groupNames.add(new CTFGroup(app, each).getFullName());
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Full names of the groups the user belongs to.
	 */
	public Set<String> getGroupNames() {
		return groupNames;
	}
}
