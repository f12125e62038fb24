/*
 * Serializable record of a node's descriptive data, held in three insertion-ordered maps: system
 * attributes, user attributes and free-form extra values. Getters return the live maps, so callers
 * fill them in place.
 */
package com.welremex.quickbuild.grid;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represent characteristics of an executing node. Client nodes can 
 * push additional characteristics without needing to change this 
 * class using {@link #getExtraCharacteristics()}.<br>
*/
public class NodeCharacteristics implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> systemAttributes = new LinkedHashMap<String, String>();
	
	private Map<String, String> userAttributes = new LinkedHashMap<String, String>();
	
	private Map<String, Serializable> extraCharacteristics = new LinkedHashMap<String, Serializable>();
	
	public Map<String, String> getSystemAttributes() {
		return systemAttributes;
	}

	public Map<String, String> getUserAttributes() {
		return userAttributes;
	}

	public Map<String, Serializable> getExtraCharacteristics() {
		return extraCharacteristics;
	}

	public String getOSInfo() {
		// A missing key appears as "null" in the joined string.
		return systemAttributes.get("os.name") + " " + systemAttributes.get("os.arch") + " " + systemAttributes.get("os.version");
	}
	
	/**
	 * Copies entries into fresh maps; the value objects themselves are shared with the source.
	 */
	public NodeCharacteristics copy() {
		NodeCharacteristics newInstance = new NodeCharacteristics();
		newInstance.getUserAttributes().putAll(getUserAttributes());
		newInstance.getSystemAttributes().putAll(getSystemAttributes());
		newInstance.getExtraCharacteristics().putAll(getExtraCharacteristics());
		return newInstance;
	}
}
