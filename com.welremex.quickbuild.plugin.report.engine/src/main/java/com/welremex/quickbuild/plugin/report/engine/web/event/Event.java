/*
 * Marks serializable objects that EventBroadcaster can deliver to observers' onEvent methods.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import java.io.Serializable;

public interface Event extends Serializable {
	
	
}
