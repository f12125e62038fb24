package com.welremex.quickbuild.plugin.report.engine.web.event;

/**
 * Interface to be implemented by panel which listen to particular event
 */
public interface EventObserver {
	/**
	 * Observers are found by this method name through reflection. A differently named handler is
	 * never called.
	 */
	public static final String ON_EVENT = "onEvent";
}
