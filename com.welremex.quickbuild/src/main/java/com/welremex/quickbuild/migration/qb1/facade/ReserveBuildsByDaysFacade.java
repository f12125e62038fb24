/*
 * Serializable bean with one long day count, starting at zero and stored without range checks.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class ReserveBuildsByDaysFacade implements Serializable {

	private long daysToReserve;
	public long getDaysToReserve(){ return daysToReserve; }	
	public void setDaysToReserve(long p){ daysToReserve = p; }
	
}
