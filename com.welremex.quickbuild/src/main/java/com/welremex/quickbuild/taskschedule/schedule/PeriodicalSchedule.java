/*
 * A schedule that fires at a fixed interval, given as a string of seconds that may contain script
 * expressions. getTrigger turns the resolved value into a Quartz SimpleTrigger that repeats
 * without end, and toString renders the interval in words. Equality and hashing compare the paused
 * flag, the raw interval text and the random range.
 */
package com.welremex.quickbuild.taskschedule.schedule;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

@Editable(name="Periodical schedule", order=200)
@ScriptApi
public class PeriodicalSchedule extends Schedule {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept as text rather than a number so it can hold a script expression. The default, 300, is
	 * five minutes.
	 */
	private String repeatInterval = "300";

	@Editable(order=100, description="Specify repeat interval in seconds.")
	@Numeric
	@NotEmpty
	@Scriptable
	@ScriptApi("Get repeat interval of this schedule in seconds.")
	public String getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(String repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	@Override
	public Trigger getTrigger() {
		SimpleTrigger trigger = new SimpleTrigger();
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Repeat interval is given in seconds; the first run happens one interval from now.
		trigger.setRepeatInterval(Long.parseLong(
				scriptEngine.interpolate(getRepeatInterval(), Context.buildEvalContext(this, null))) * 1000);
		// For example, "300" gives 300000 ms, so the trigger starts 300000 ms after it is built. A
		// resolved value that does not parse as a long makes parseLong throw NumberFormatException
		// out of this method.
		trigger.setStartTime(new Date(System.currentTimeMillis()+trigger.getRepeatInterval()));
		
		// In Quartz, a repeat count of -1 means repeat indefinitely.
		trigger.setRepeatCount(-1);
		return trigger;
	}

	@Override
	public String toString() {
		// With a context, the interpolated value is shown in words, so "300" reads Every 5
		// minutes. If evaluation or parsing fails, the error is logged and the raw text is shown
		// in seconds.
		if (Context.get() != null) {
			try {
				String repeatInterval = ScriptEngine.instance.interpolate(this.repeatInterval, Context.buildEvalContext(this, null));
				return "Every " + DurationFormatUtils.formatDurationWords(Long.parseLong(repeatInterval)*1000, true, true);
			} catch (Exception e) {
				Context.getLogger().error("Error evaluating schedule.", e);
				return "Every " + repeatInterval + " seconds";
			}
		} else {
			// Without a context nothing can be interpolated. Only text that looks numeric is put
			// into words, and anything else, such as a script expression, is shown as it is.
			if (NumberUtils.isNumber(repeatInterval))
				return "Every " + DurationFormatUtils.formatDurationWords(Long.parseLong(repeatInterval)*1000, true, true);
			else
				return "Every " + repeatInterval + " seconds";
		}
	}	

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PeriodicalSchedule))
			return false;
		if (this == other)
			return true;
		PeriodicalSchedule otherSchedule = (PeriodicalSchedule) other;
		return new EqualsBuilder()
				.append(isPaused(), otherSchedule.isPaused())
				.append(getRepeatInterval(), otherSchedule.getRepeatInterval())
				.append(getRandomRange(), otherSchedule.getRandomRange())
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		builder.append(isPaused());
		builder.append(getRepeatInterval());
		builder.append(getRandomRange());
		return builder.toHashCode();
	}

	@Override
	public Schedule cloneSchedule() {
		PeriodicalSchedule schedule = new PeriodicalSchedule();
		schedule.setRepeatInterval(getRepeatInterval());
		return schedule;
	}
	
}
