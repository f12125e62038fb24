/*
 * Marks the absence of a schedule. It has no trigger, so getTrigger throws
 * UnsupportedOperationException, and callers must recognise this type before asking for one.
 */
package com.welremex.quickbuild.taskschedule.schedule;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.quartz.Trigger;

/**
 * Build "schedule" which tells QuickBuild that there is no schedules specified. 
 */
@Editable(name="No schedule", order = 100)
@ScriptApi
public class NoSchedule extends Schedule {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isPaused() {
		return super.isPaused();
	}

	@Override
	public int getRandomRange() {
		return super.getRandomRange();
	}

	@Override
	public Trigger getTrigger() {
		throw new UnsupportedOperationException();
	} 

	/**
	 * Equality and the hash depend only on the paused flag, so two instances with different random
	 * ranges still compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NoSchedule))
			return false;
		if (this == other)
			return true;
		NoSchedule otherSchedule = (NoSchedule) other;
		return new EqualsBuilder()
				.append(isPaused(), otherSchedule.isPaused())
				.isEquals();
	}
	
	@Override
	public String toString() {
		return "No Schedule";
	}
	
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		builder.append(isPaused());
		return builder.toHashCode();
	}

	@Override
	public Schedule cloneSchedule() {
		// Returns a bare instance; Schedule.clone then copies the paused flag and the random range
		// onto it.
		return new NoSchedule();
	}
	
}
