package com.welremex.quickbuild.plugin.alert.engine.strategy;

import java.io.Serializable;

/**
 * Test the ring buffer events to see whether current events satisfies
 * strategy, if satisfies, fire the alert.
 * 
 * 
 */
public interface AlertFiringStrategy extends Serializable {
	/**
	 * All strategies shall have a check count to report.
	 * 
	 * @return number of times to check by the strategy before firing an alert.
	 */
	public int getCheckCount();
	
	/**
	 * Check whether current events satisfies strategy to fire the alert.
	 * 
	 * @return true if satisfies
	 */
	public boolean satisfies(AlertEventBuffer buffer);
}
