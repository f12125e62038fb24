/*
 * Fires an alert when the newest checkCount buffered events are all MATCH; the count defaults to 5
 * and is editable from 0 to 1024, and EachStrategy and PartialCountStrategy reuse it.
 */
package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import org.hibernate.validator.constraints.Range;

@Editable(name="If condition set is true X times consecutively")
public class ConsecutiveStrategy implements AlertFiringStrategy {

	private static final long serialVersionUID = 1L;
	
	private int checkCount = 5;

	@Override
	@Editable(name="Consecutive times")
	@Range(min=0, max=1024)
	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	@Override
	public boolean satisfies(AlertEventBuffer buffer) {
		List<AlertEvent> list = buffer.getLastN(getCheckCount());
		// An empty list returns false instead of the vacuous true the loop below would give.
		if (list.isEmpty())
			return false;
		
		for (AlertEvent event : list) {
			// Any UNMATCH or UNSET event, including slots cleared by resetLastN, breaks the run:
			// with count 5 and events M,M,U,M,M the result is false.
			if (event.getEventType() != AlertEvent.EventType.MATCH)
				return false;
		}
		return true;
	}	
	
	@Override
	public String toString() {
		return checkCount + " times consecutively";
	}
}
