/*
 * Fixed community license parameters: a cap on build configurations and a constant license key
 * string.
 */
package com.welremex.quickbuild.license;

public class CommunityLicense extends License {

	private static final long serialVersionUID = 1L;

	// Maximum number of build configurations allowed for community license
	public static final int LICENSED_CONFIGURATIONS = 16;
	
	/**
	 * Held as a constant, so every community install uses the same key.
	 */
	public static final String LICENSE_KEY = "AAAAuqztAAVzcgAuQ26nEiFkYGDmJJ4omKcky7R4zYsyAuyiO5Ajq5WvW43geWKueHR5OWjoVR6cZDUROSHQZBAPHfMFeAJZNDKzeQ2pdBUew3KamOYmC0hsmMpzFX0jhVWtwgWpBtukY5Wxo9TYBEGNCQLJIFSZXPgUAMX3lCQ8XSJXnjH6FO9gQB7jB3C8ctggNne8cWYKFMWlGIZmWdkyIADcCASkGZV6UX68LpD5GDIiAiO4HCLxIvJ2DWGBZY7nJRRMPLxMKOnsfEib3SCvJYHPNl9oVlXLLWCSK5A8T6MpPaalhDdodvvkIrbzjh==";
	
}
