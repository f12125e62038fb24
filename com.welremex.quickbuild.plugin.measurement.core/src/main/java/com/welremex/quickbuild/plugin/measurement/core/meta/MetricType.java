package com.welremex.quickbuild.plugin.measurement.core.meta;

public enum MetricType {

	/**
	 * Can be collected on both server and node.
	 */
	NODE,
	
	/**
	 * Can be collected only on server.
	 */
	SERVER,
	
	/**
	 * Build status.
	 */
	SYSTEM_BUILDS,
	
	/**
	 * Resource status.
	 */
	SYSTEM_RESOURCES;
	
	/**
	 * Compares declaration order, so reordering the constants changes the result.
	 */
	public boolean atMost(MetricType other) {
		return ordinal() <= other.ordinal();
	}
	
	/**
	 * SERVER also covers NODE metrics; every other type includes only itself.
	 */
	public boolean includes(MetricType type) {
		if (this == SERVER) {
			return (type == NODE || type == SERVER);
		} else {
			return this == type;
		}
	}

}
