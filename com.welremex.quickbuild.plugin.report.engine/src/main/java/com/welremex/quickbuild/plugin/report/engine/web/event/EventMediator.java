package com.welremex.quickbuild.plugin.report.engine.web.event;

/**
 * Marker interface for panel who can be the mediator for event broadcasting.
 *
 */
public interface EventMediator {
	
	
}
