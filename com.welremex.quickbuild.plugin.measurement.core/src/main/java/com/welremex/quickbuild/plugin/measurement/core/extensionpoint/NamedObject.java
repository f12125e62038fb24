package com.welremex.quickbuild.plugin.measurement.core.extensionpoint;

/**
 * Interface used to retrieve id and name of an object.
 *
 */
public interface NamedObject {
	/**
	 * Get id of this object.
	 * @return
	 * 		Static id of this object.
	 */
	String getId();
	
	/**
	 * Get name of this object.
	 * @return
	 * 		Display name of this object.
	 */
	String getName();
}
