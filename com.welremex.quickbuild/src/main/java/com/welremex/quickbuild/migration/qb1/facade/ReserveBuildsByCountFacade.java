/*
 * Serializable bean carrying one long count, which starts at zero and is stored unchecked.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class ReserveBuildsByCountFacade implements Serializable {

	private long reserveCount;
	public long getReserveCount(){ return reserveCount; }	
	public void setReserveCount(long p){ reserveCount = p; }
	
}
