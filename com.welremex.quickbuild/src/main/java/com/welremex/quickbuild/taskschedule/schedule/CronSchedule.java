/*
 * A schedule that fires on a Quartz cron expression held as a string that may contain script
 * expressions. getTrigger and toString both run the expression through the script engine, with an
 * evaluation context built from this schedule, before using it. validate instead checks the stored
 * text through the task scheduler. Equality and hashing cover the paused flag, the expression and
 * the random range. cloneSchedule copies only the expression and leaves the inherited settings to
 * Schedule.clone.
 */
package com.welremex.quickbuild.taskschedule.schedule;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.NotEmpty;
import org.quartz.CronTrigger;
import org.quartz.Trigger;

/**
 * Build schedule that will trigger build according to cron expression.
 *
 */
@Editable(name="Cron schedule", order = 300)
@ScriptApi
public class CronSchedule extends Schedule implements Validatable {

	private static final long serialVersionUID = 1L;
	
	private String expression = "0 0 1 * * ?";

	@Editable(order = 100, description="Specify cron expression for this schedule, the format is "
			+ "<b>&lt;seconds&gt; &lt;minutes&gt; &lt;hours&gt; &lt;day-of-month&gt; "
			+ "&lt;month&gt; &lt;day-of-week&gt;</b>. For example, <b>0 0 1 * * ?</b> means "
			+ "1:00am every day. For details of the format, refer to <a href='http://www.quartz-scheduler.org/documentation"
			+ "/quartz-2.x/tutorials/tutorial-lesson-06'>Quartz tutorial</a>."
			+ "<br><b>NOTE: </b> the cron expression should be specified using local time of the server "
			+ "even if time zone detection is enabled in system setting.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get cron expression of this schedule.")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public Trigger getTrigger() {
		// The expression is interpolated each time a trigger is built, so a changed variable takes
		// effect on the next build. A ParseException from the resulting text is rethrown
		// unchecked.
		CronTrigger trigger = new CronTrigger();
		try {
			ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
			trigger.setCronExpression(scriptEngine.interpolate(getExpression(), Context.buildEvalContext(this, null)));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// The trigger becomes eligible as soon as it is created, and Quartz then fires at the next
		// time that matches the expression.
		trigger.setStartTime(new Date(System.currentTimeMillis()));
		return trigger;
	} 

	@Override
	public String toString() {
		// Interpolation needs a current context. Without one, or when evaluation throws, the error
		// is logged and the raw text is shown, for example At 0 0 1 * * ?.
		if (Context.get() != null) {
			try {
				return "At " + ScriptEngine.instance.interpolate(expression, Context.buildEvalContext(this, null));
			} catch (Exception e) {
				Context.getLogger().error("Error evaluating schedule.", e);
			}
		}
		return "At " + expression;
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// Runs only when the expression property is among those being validated. It passes on
		// whatever message checkCronExpression returns, which is null for a valid expression.
		if (properties.contains("expression")) {
			errorContext.setError("expression", Quickbuild.getInstance(TaskScheduler.class).checkCronExpression(getExpression()));
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CronSchedule))
			return false;
		if (this == other)
			return true;
		CronSchedule otherSchedule = (CronSchedule) other;
		// The type test comes first, so null and other kinds of schedule are unequal. The same
		// three properties feed hashCode, so equal objects get equal hashes.
		return new EqualsBuilder()
				.append(isPaused(), otherSchedule.isPaused())
				.append(getExpression(), otherSchedule.getExpression())
				.append(getRandomRange(), otherSchedule.getRandomRange())
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		builder.append(isPaused());
		builder.append(getExpression());
		builder.append(getRandomRange());
		return builder.toHashCode();
	}

	@Override
	public Schedule cloneSchedule() {
		CronSchedule schedule = new CronSchedule();
		schedule.setExpression(getExpression());
		return schedule;
	}
	
}
