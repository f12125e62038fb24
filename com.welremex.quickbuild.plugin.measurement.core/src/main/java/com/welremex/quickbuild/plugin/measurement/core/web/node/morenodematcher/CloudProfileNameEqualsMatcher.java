/*
 * Accepts grid nodes whose cloud profile name equals a configured name, ignoring case; the name
 * comes from the constructor or the bean setter. equals hands off to the helper equasl, so
 * equality compares only the profile name, consistent with hashCode.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

public class CloudProfileNameEqualsMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;
	private String profileName;

	public CloudProfileNameEqualsMatcher() {
	}

	public CloudProfileNameEqualsMatcher(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getName() {
		return "Cloud Profile Name Equal";
	}

	@Override
	public String toHtml() {
		return toString();
	}

	@Override
	public boolean matches(GridNode node) {
		// Nodes without a cloud profile never match, and equalsIgnoreCase returns false for a null
		// profileName, so an unset name matches nothing; "Linux-Large" matches profile
		// "linux-large".
		if (node.getCloudProfile() != null && node.getCloudProfile().getName().equalsIgnoreCase(profileName)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(profileName);
	}

	@Override
	public String toString() {
		return new StringBuilder("cloud profile = ").append(profileName).toString();
	}

	/**
	 * Identity returns true at once; a matcher of the same class compares profile names,
	 * null-safe; anything else, null included, gives false.
	 */
	public boolean equasl(Object other) {
		if (this == other) {
			return true;
		}
		if ((other instanceof CloudProfileNameEqualsMatcher)) {
			CloudProfileNameEqualsMatcher rhs = (CloudProfileNameEqualsMatcher) other;
			return Objects.equal(profileName, rhs.profileName);
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		return equasl(other);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(profileName);
	}
}
