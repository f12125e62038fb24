package com.welremex.quickbuild.extensionpoint;

import java.io.Serializable;
import java.util.Map;

/**
 * Every value put into the map must implement Serializable.
 */
public interface NodeCharacteristicsPopulator {
	/**
	 * Populates characteristics of the node into the given map.
	 */
	void populate(Map<String, Serializable> map);
}
