/*
 * Fires when at least X of the last Y evaluated events are MATCH. Y is kept in the inherited
 * checkCount, which defaults to 5, and X is kept in satisfiedCount, which defaults to 0.
 */
package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import org.hibernate.validator.constraints.Range;

@Editable(name="If condition set is true X times out of the last Y times it is evaluated")
public class PartialCountStrategy extends ConsecutiveStrategy {
	private static final long serialVersionUID = 1L;
	
	private int satisfiedCount;

	@Override
	@Editable(name="Y", order=200)
	@Range(min=0, max=1024)
	public int getCheckCount() {
		return super.getCheckCount();
	}

	@Editable(name="X", order=100)
	@Range(min=0, max=1024)
	public int getSatisfiedCount() {
		return satisfiedCount;
	}

	public void setSatisfiedCount(int satisfiedCount) {
		this.satisfiedCount = satisfiedCount;
	}

	@Override
	public boolean satisfies(AlertEventBuffer buffer) {
		List<AlertEvent> list = buffer.getLastN(getCheckCount());
		int satisfied = 0;
		int setCount = 0;
		for (AlertEvent each : list) {
			// UNSET slots, such as those cleared by resetLastN, count as not evaluated.
			if (each.getEventType() != AlertEvent.EventType.UNSET)
				setCount++;
			if (each.getEventType() == AlertEvent.EventType.MATCH)
				satisfied++;
		}
		// All Y slots must be evaluated before the alert fires: with Y=5, X=3 and events MATCH,
		// UNMATCH, MATCH, MATCH, UNSET, setCount is 4, so the result is false despite three
		// matches.
		return setCount >= getCheckCount() && satisfied >= satisfiedCount;
	}
	
	@Override
	public String toString() {
		return satisfiedCount + " times out of the last " + getCheckCount() 
				+ " times it is evaluated";
	}
}
