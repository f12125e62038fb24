/*
 * Holds a queue's name, a thread count and an aggregation flag in a serializable bean; the count
 * starts at zero and the flag at false.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class QueueFacade implements Serializable {

	
	/**
	 * A long with no bounds check, so zero, negative or very large counts are all stored as given.
	 */
	private long threadCount;	
	public long getThreadCount(){ 
		return this.threadCount; 
	} 
	public void setThreadCount(long threadCount){ 
		this.threadCount = threadCount; 
	}
	
	
	private boolean aggregateAdjacentBuilds;	
	public boolean isAggregateAdjacentBuilds(){ 
		return this.aggregateAdjacentBuilds; 
	} 
	public void setAggregateAdjacentBuilds(boolean aggregateAdjacentBuilds){ 
		this.aggregateAdjacentBuilds = aggregateAdjacentBuilds; 
	}
	
	
	private String name = "";	
	public String getName(){ 
		return this.name; 
	} 
	public void setName(String name){ 
		this.name = name; 
	}
}
