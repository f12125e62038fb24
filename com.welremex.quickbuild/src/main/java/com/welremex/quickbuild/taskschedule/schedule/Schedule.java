/*
 * Base for all schedules. It owns the paused flag and a random range in seconds that every kind
 * shares, and each subclass supplies a Quartz trigger and a copy of its own settings. clone
 * combines the two, so a subclass's cloneSchedule needs to copy only its own fields.
 */
package com.welremex.quickbuild.taskschedule.schedule;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

import org.quartz.Trigger;

/**
 * Defines a schedule to automate a build.
 *
 */
@ScriptApi
public abstract class Schedule implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	private boolean paused;

	/**
	 * Defaults to 60 seconds; by the editor description, zero means the build is triggered as soon
	 * as the schedule fires.
	 */
	private int randomRange = 60;
	
	@Editable(order=1000, description="Whether or not this schedule is paused.")
	@ScriptApi("Is this schedule paused?")
	public boolean isPaused() {
		return paused;
	}

	@ScriptApi("Set pause flag of the schedule.")
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Editable(order=1005, description="Specify randome range in seconds. If set to a non-zero value, QuickBuild will trigger the build within "
			+ "the period of time randomized by this value when scheduled time reaches, instead of triggering the build right away. "
			+ "This can effectively avoid the situation that all configurations are triggered at the same moment to put a heavy "
			+ "burden on the system when they all inherit the same schedule.")
	@ScriptApi("Specify randome range of the schedule")
	public int getRandomRange() {
		return randomRange;
	}

	public void setRandomRange(int randomRange) {
		this.randomRange = randomRange;
	}
	
	public abstract Trigger getTrigger();
	
	@Override
	public Schedule clone() {
		// The subclass copy is made first and the shared settings are then set on it, so they
		// match this schedule whatever cloneSchedule left them as.
		Schedule schedule = cloneSchedule();
		schedule.setPaused(isPaused());
		schedule.setRandomRange(getRandomRange());
		return schedule;
	}

	protected abstract Schedule cloneSchedule();
}
