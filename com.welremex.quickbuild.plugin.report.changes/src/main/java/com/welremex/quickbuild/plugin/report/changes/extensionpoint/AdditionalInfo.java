/*
 * Extension contract for extra information written by asString and read back by fromString.
 */
package com.welremex.quickbuild.plugin.report.changes.extensionpoint;

/**
 * Remaining information
 *
 */
public interface AdditionalInfo {
	String asString();
	void fromString(String remaining);
}
