/*
 * Contributes extra permission names as a string array.
 */
package com.welremex.quickbuild.extensionpoint;

public interface PermissionContribution {
	String[] getPermissions();
}
