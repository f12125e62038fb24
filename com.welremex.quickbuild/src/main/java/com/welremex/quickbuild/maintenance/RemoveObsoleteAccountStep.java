/*
 * Deletes user accounts that their external authenticator no longer recognizes. With an
 * authenticator name set, run finds that authenticator and checks only users bound to it. Without
 * one, it maps every authenticator by name and checks each user against the one the user names. A
 * user counts as gone when authenticate with a null password returns null, and such users are
 * deleted. The root user and users with no authenticator are not checked in either branch.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Editable(category="Maintenance", 
description="This step checks all QuickBuild accounts associated with specified authenticator, and " 
		+ "remove those no longer exists in the external authenticator system."
		+ "<br><b>It always runs on server node</b>, hence the node "
		+ "matcher can not be specified.")
public class RemoveObsoleteAccountStep extends Step {

	/**
	 * Null means check against every defined authenticator; run branches on this.
	 */
	private String authenticatorName;

	@Editable(description="Specify name of the authenticator to check against. "
			+ "If not specified, This step will check against all defined authenticators.")
	@ChoiceProvider("getAuthenticatorNames")
	public String getAuthenticatorName() {
		return authenticatorName;
	}

	public void setAuthenticatorName(String authenticatorName) {
		this.authenticatorName = authenticatorName;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAuthenticatorNames() {
		List<String> authenticatorNames = new ArrayList<>();
		for (VersionedDocument dom: SettingManager.instance.getSecuritySettingDef().getAuthenticatorDOMs())
			authenticatorNames.add(dom.getRootElement().elementText("name").trim());
		return authenticatorNames;
	}
	
	@Override
	public NodeMatcher getNodeMatcher() {
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		if (getAuthenticatorName() != null) {
			Authenticator authenticator = null;
			// The first authenticator whose name exactly equals the setting is used; the match is
			// case-sensitive.
			for (Authenticator each: SettingManager.instance.getSecuritySetting().getAuthenticators(true)) {
				if (each.getName().equals(getAuthenticatorName())) {
					authenticator = each;
					break;
				}
			}
			// An unknown name fails the whole step before any user is touched.
			if (authenticator == null)
				throw new QuickbuildException("Failed to find authenticator with name: " + getAuthenticatorName());
			for (User each: UserManager.instance.getAll()) {
				// equals is false when the user has no authenticator, so such users are skipped
				// along with root.
				if (!each.isRoot() && authenticator.getName().equals(each.getAuthenticator())) {
					Context.getLogger().debug("Checking user '{}'...", each.getName());
					// A null password is passed, and a null result is taken to mean the account no
					// longer exists.
					if (authenticator.authenticate(each.getName(), null) == null) {
						Context.getLogger().warn("User '{}' no longer exists, removing...", each.getName());
						UserManager.instance.delete(each);
					}
				}
			}
		} else {
			// If two authenticators share a name, the later one in the list replaces the earlier
			// one in the map.
			Map<String, Authenticator> authenticators = new HashMap<>();
			for (Authenticator each: SettingManager.instance.getSecuritySetting().getAuthenticators(true))
				authenticators.put(each.getName(), each);
			for (User each: UserManager.instance.getAll()) {
				if (!each.isRoot() && each.getAuthenticator() != null) {
					Context.getLogger().debug("Checking user '{}'...", each.getName());
					Authenticator authenticator = authenticators.get(each.getAuthenticator());
					if (authenticator != null) {
						if (authenticator.authenticate(each.getName(), null) == null) {
							Context.getLogger().warn("User '{}' no longer exists, removing...", each.getName());
							UserManager.instance.delete(each);
						}
					} else {
						// Users bound to an unknown authenticator are kept and only reported.
						Context.getLogger().warn("User '{}' associates with non-existing authenticator '{}'", 
								each.getName(), each.getAuthenticator());
					}
				}
			}
		}
	}

}
