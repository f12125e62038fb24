/*
 * Wraps a named string variable for scripts, converting its raw value into int, list, bean,
 * boolean and date forms and saving changes to the declaring configuration. Every typed getter,
 * toString and isEmpty reads through getValue. getValue optionally interpolates the raw value,
 * records the result as the snapshot, notifies the shared access listeners and detects a variable
 * whose evaluation reaches itself again on the same thread. Every setter ends in setValue(String,
 * boolean), which replaces the value, marks the wrapper dirty and may save it.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.AccessListener;
import com.welremex.quickbuild.util.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.format.DateTimeFormat;

/**
 * This is a wrapper of a variable for use in scripts.
 *
 * Calling toString() on this object is the same as calling getValue() to get the 
 * string representation of the variable.
 * 
 */
@ScriptApi("Represents a variable defined in configuration. If this object is concatenated directly "
		+ "with other strings, the <em>toString()</em> method will be called implicitly. For "
		+ "example the string <em>hello ${vars.get(\"varName\").getValue()}</em> has the same effect "
		+ "as <em>hello ${vars.get(\"varName\")}</em>.")
public class VariableWrapper implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Used only for the circular-reference check. As a serialized field, it is carried over to any
     * clone made by serialization.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Per-thread stack of the ids of wrappers whose getValue is running. Interpolating one
     * variable can read others, so the stack holds the chain of nested reads.
     */
    private static ThreadLocal<Stack<String>> accessStack = new ThreadLocal<Stack<String>>() {

        @Override
        protected Stack<String> initialValue() {
            return new Stack<>();
        }

    };

    // listeners notified whenever a variable value is accessed
    private static List<AccessListener<VariableWrapper>> accessListeners = new ArrayList<>();
    
	private String name;
	
	private String value;
	
    private boolean secret;

	// indicate whether or not this variable is changed by property editor in a
	// build/promotion step
	private boolean dirty;
	
	/**
	 * Last result of getValue or last value given to a setter. Unlike value, it holds the
	 * interpolated text when interpolation is on.
	 */
	private String snapshot;
	
	/**
	 * Stays false unless setInterpolate is called, so a newly constructed wrapper returns its raw
	 * value unchanged.
	 */
	private boolean interpolate;
	
	public VariableWrapper(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	@ScriptApi("Get name of the variable.")
	public String getName() {
		return name;
	}

	@ScriptApi("Get value of the variable. Null will be returned if the variable value "
			+ "is left empty.")
	public String getValue() {
	    // Finding this id already on the stack means the current evaluation has come back to this
	    // variable. If A's value refers to B and B's refers to A, reading A pushes A,
	    // interpolation reads B, B reads A again, and this check throws.
	    for (String each: accessStack.get()) {
	        if (each.equals(uuid)) {
	            throw new QuickbuildException("Found circular reference of variable: " + name);
	        }
	    }

	    accessStack.get().push(uuid);
	    try {
	        if (interpolate) {
	            // Interpolation runs against a freshly built evaluation context on each call, so
	            // every read re-evaluates the expression and overwrites the snapshot.
	            snapshot = Quickbuild.getInstance(ScriptEngine.class).interpolate(value, 
	                    Context.buildEvalContext(null, null));
	        } else {
	            snapshot = value;
	        }
            // Listeners run under the list lock on every read. So helpers that call getValue
            // twice, such as getIntValue and getDateValue, notify twice.
            synchronized (accessListeners) {
                for (AccessListener<VariableWrapper> each: accessListeners)
                    each.onAccess(this);
            }
	        return snapshot;
	    } finally {
	        // Popping in finally keeps the stack balanced when interpolation or a listener throws;
	        // otherwise a later read on this thread would wrongly report a circular reference.
	        accessStack.get().pop();
	    }
	}

	@ScriptApi("Set variable value as specified string and persist the value into database.")
	public void setValue(String value) {
		setValue(value, true);
	}

	public String getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(String snapshot) {
		this.snapshot = snapshot;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public void setInterpolate(boolean interpolate) {
	    this.interpolate = interpolate;
	}
	
	/**
	 * Stores the new text as both value and snapshot, without interpolating it, and leaves dirty
	 * set until setDirty(false). Nothing is saved when persist is false, in a dry run, or when no
	 * configuration declares this name; then the change lives only in this object.
	 */
	public void setValue(String value, boolean persist) {
		this.value = value;
		dirty = true;
		snapshot = value;
		
		if (persist && !Context.getConfiguration().isDryRun()) {
			Configuration declarer = Context.getConfiguration().findVarDeclarer(getName());
			if (declarer != null)
				ConfigurationManager.instance.saveVariable(declarer, getName(), snapshot);
		}
	}
	
	@ScriptApi("Whether or not value of the variable is empty.")
	public boolean isEmpty() {
		return StringUtils.isBlank(getValue());
	}
	
	@ScriptApi("Increase value of the variable as integer by one, and return the original "
			+ "value. If the passed param is true, the increased variable value will be "
			+ "persisted into database.")
	public int increase(boolean persist) {
		// A blank value counts as 0, so increase on an empty variable stores 1 and returns 0. A
		// non-numeric value makes parseInt throw NumberFormatException, and incrementing
		// Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
		int intValue = getIntValue();
		setValue(intValue + 1, persist);
		return intValue;
	}
	
	@ScriptApi("Increase value of the variable as integer by one, and return the original "
			+ "value. The increased variable will be saved into configuration.")
	public int increase() {
		return increase(true);
	}
	
	@ScriptApi("Decrease value of the variable as integer by one, and return the original "
			+ "value. If the passed param is true, the decreased variable will be persisted "
			+ "into database.")
	public int decrease(boolean persist) {
		int intValue = getIntValue();
		setValue(intValue - 1, persist);
		return intValue;
	}
	
	@ScriptApi("Decrease value of the variable as integer by one, and return the original "
			+ "value. The decreased variable will be saved into configuration.")
	public int decrease() {
		return decrease(true);
	}

	@ScriptApi("Get variable value as integer.")
	public int getIntValue() {
		if (StringUtils.isBlank(getValue()))
			return 0;
		else
			return Integer.parseInt(getValue());
	}
	
	@ScriptApi("This method is alias of getIntValue()")
	public int asInt() {
	    return getIntValue();
	}
	
	@ScriptApi("Get variable value as integer. An empty list will be returned if the "
			+ "variable value is null or is an empty string.")
	public List<String> getListValue() {
        // Only null gives the empty list; any other value, even an empty string, is passed to
        // splitAndTrim.
        if (getValue() != null)
            return StringUtils.splitAndTrim(getValue());
        else
            return new ArrayList<String>();
	}
	
    @ScriptApi("This method is alias of getListValue()")
    public List<String> asList() {
        return getListValue();
    }
    
	@ScriptApi("Get variable value as bean. Null will be returned if the variable value "
			+ "is not set.")
	public Object getBeanValue() {
        if (getValue() != null)
            return StringUtils.string2obj(getValue());
        else
            return null;
	}

    @ScriptApi("This method is alias of getBeanValue()")
    public Object asBean() {
        return getBeanValue();
    }
    
	@ScriptApi("Set variable value as specified integer. The second param "
			+ "determines whether or not to persist the value into database.")
	public void setValue(int value, boolean persist) {
		setValue(String.valueOf(value), persist);
	}
	
	@ScriptApi("Set variable value as specified integer and persist the value "
			+ "into database.")
	public void setValue(int value) {
		setValue(value, true);
	}
	
	@ScriptApi("Get value of the variable as boolean. True will be returned if "
			+ "lowercase of the value equals to <b>\"true\"</b>, <b>\"yes\"</b>, "
			+ "or <b>\"y\"</b>; otherwise, false will be returned.")
	public boolean getBooleanValue() {
		// Matching ignores case and accepts exactly y, t, yes and true, so Y or TRUE give true
		// while 1 or a null value give false.
		String value = getValue();
		if (value == null) {
			return false;
		}
		if (!value.equalsIgnoreCase("y") && !value.equalsIgnoreCase("t") 
				&& !value.equalsIgnoreCase("yes") && !value.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}
	
	@ScriptApi("This method is alias of getBooleanValue().")
	public boolean asBoolean() {
	    return getBooleanValue();
	}

    @ScriptApi("Get value of the variable as local date. Null will be returned if "
            + "the value is not set.")
    public LocalDate getLocalDateValue() {
        // Everything from the first space on is dropped, so a value shaped yyyy-MM-dd HH:mm keeps
        // only its date. The rest must be an ISO date, or LocalDate.parse throws
        // DateTimeParseException.
        String dateStr = getValue();
        if (dateStr == null)
            return null;
        if (dateStr.contains(" ")) {
            dateStr = StringUtils.substringBefore(dateStr, " ");
        }
        return LocalDate.parse(dateStr);
    }
    
	@ScriptApi("Get value of the variable as date. Null will be returned if "
			+ "the value is not set.")
	public Date getDateValue() {
        if (getValue() == null)
            return null;
        
        try {
            String value = getValue().trim();
            // A space followed by + or - marks a trailing zone offset. A dash before the last
            // space then separates a full date from a bare time.
            if (value.contains(" +") || value.contains(" -")) {
                if (StringUtils.substringBeforeLast(value, " ").contains("-")) {
                    if (value.contains(":")) 
                        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm Z").parseDateTime(value).toDate();
                    else 
                        return DateTimeFormat.forPattern("yyyy-MM-dd Z").parseDateTime(value).toDate();
                } else {
                    if (value.contains(":")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // For a time with only an offset, such as 10:30 +0800, today's date in the
                        // GMT+0800 zone is put in front, giving the yyyy-MM-dd HH:mm Z form.
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + StringUtils.substringAfterLast(value, " ")));
                        String dateStr = sdf.format(new Date());
                        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm Z").parseDateTime(dateStr + " " + value).toDate();
                    } else {
                        throw new QuickbuildException("Invalid date time format: " + value);
                    }
                }
            } else if (value.contains("-")) {
                // Without an offset, the value is read in the context time zone. A date with no
                // time is parsed as the start of that day.
                if (value.contains(":")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sdf.setTimeZone(Context.getTimeZone());
                    return sdf.parse(value); 
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.setTimeZone(Context.getTimeZone());
                    return sdf.parse(value);
                }
            } else if (value.contains(":")) {
                // A bare time such as 10:30 is placed on today's date in the context time zone
                // before it is parsed.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(Context.getTimeZone());
                String dateStr = sdf.format(new Date());
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                sdf.setTimeZone(Context.getTimeZone());
                return sdf.parse(dateStr + " " + value);
            } else {
                throw new QuickbuildException("Invalid date time format: " + value);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
	}

	@ScriptApi("This method is alias of getDateValue().")
	public Date asDate() {
	    return getDateValue();
	}

    @ScriptApi("This method is alias of getLocalDateValue().")
    public LocalDate asLocalDate() {
        return getLocalDateValue();
    }

	@ScriptApi("Set value of the variable as specified boolean and persist it into database.")
	public void setValue(boolean value) {
		setValue(value, true);
	}

	@ScriptApi("Set variable value as specified boolean. The second param "
			+ "determines whether or not to persist the value into database.")
	public void setValue(boolean value, boolean persist) {
		setValue(String.valueOf(value), persist);
	}
	
	@ScriptApi("Get string representation of the variable value. This returns the same as "
			+ "method <em>getValue()</em>.")
	public String toString() {
		return getValue();
	}
	
	/**
	 * Compares only name and raw value and ignores id, snapshot and all flags. So a serialized
	 * clone equals its source, and so does a new wrapper with the same name and value.
	 */
	public boolean equals(Object other) {
	    if (this == other)
	        return true;
	    if (!(other instanceof VariableWrapper))
	        return false;
	    
	    VariableWrapper otherVar  = (VariableWrapper) other;
	    return new EqualsBuilder()
	        .append(name, otherVar.name)
	        .append(value, otherVar.value)
	        .isEquals();
	}
	
	public int hashCode() {
	    return new HashCodeBuilder(17, 37)
	        .append(name)
	        .append(value)
	        .toHashCode();
	}
	
    public static void registerAccessListener(AccessListener<VariableWrapper> listener) {
        synchronized (accessListeners) {
            accessListeners.add(listener);
        }
    }
    
    public static void unregisterAccessListener(AccessListener<VariableWrapper> listener) {
        synchronized (accessListeners) {
            accessListeners.remove(listener);
        }
    }
}
