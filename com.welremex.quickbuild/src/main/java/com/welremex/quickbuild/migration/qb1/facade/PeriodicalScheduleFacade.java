/*
 * Holds a repeat interval and a paused flag in a serializable bean; they start at zero and false,
 * and the setters accept any value without range checks.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class PeriodicalScheduleFacade implements Serializable {

	
	private long repeatInterval;	
	public long getRepeatInterval(){ 
		return this.repeatInterval; 
	} 
	public void setRepeatInterval(long repeatInterval){ 
		this.repeatInterval = repeatInterval; 
	}
	
	
	private boolean paused;	
	public boolean isPaused(){ 
		return this.paused; 
	} 
	public void setPaused(boolean paused){ 
		this.paused = paused; 
	}
}
