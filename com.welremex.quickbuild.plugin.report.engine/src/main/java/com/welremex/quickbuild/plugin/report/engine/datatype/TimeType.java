/*
 * Handles point-in-time values as java.util.Calendar for the TIME data type, stored in TIMESTAMP
 * columns. typeCast turns calendars, dates, numbers taken as epoch milliseconds and strings into a
 * Calendar built by newCalendar. Without a pattern, fromString accepts epoch milliseconds or ISO
 * 8601 text; with one, it uses the Commons Validator time routines in Context's time zone.
 * asString mirrors this with ISO output, a relative "age" form or a pattern, and asDbObject writes
 * a Timestamp from the calendar's milliseconds.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.util.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.validator.routines.TimeValidator;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class TimeType extends AbstractDataType {
    private static final long serialVersionUID = 1L;

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        } else if (Strings.isNullOrEmpty(pattern)) {
            try {
                // Purely numeric text is read as epoch milliseconds, so "0" gives a calendar at
                // the epoch and "-1" gives one a millisecond before it.
                Long mills = Long.valueOf(text);
                if (mills != null) {
                    return newCalendar(mills);
                }
            } catch (NumberFormatException ignored) {
            }

            // Non-numeric text must match Joda's full ISO date-time form with milliseconds and
            // zone offset. Joda reports unparseable text with IllegalArgumentException, which is
            // not caught here.
            DateTime date = ISODateTimeFormat.dateTime().parseDateTime(text);
            if (date == null) {
                throw new TypeCastException(text, this);
            } else {
                Date d = date.toDate();
                return newCalendar(d.getTime());
            }
        } else {
            // With a pattern, the validator parses in Context's time zone and returns null for
            // text that does not match, rather than throwing.
            return TimeValidator.getInstance().validate(text, pattern, locale, Context.getTimeZone());
        }
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Calendar cal = typeCast(value);
        if (cal == null) {
            return null;
        } else if (Strings.isNullOrEmpty(pattern)) {
            // The ISO form is printed from raw milliseconds, so the calendar's own time zone does
            // not affect it.
            return ISODateTimeFormat.dateTime().print(cal.getTimeInMillis());
        } else if ("age".equalsIgnoreCase(pattern)) {
            return DateUtils.formatAge(new Date(cal.getTimeInMillis()));
        }

        return TimeValidator.getInstance().format(cal, pattern, locale, Context.getTimeZone());
    }

    @Override
    public Calendar typeCast(Object other) {
        if (other == null) {
            return null;
        } else if (other instanceof Calendar) {
            return (Calendar) other;
        } else if (other instanceof Date) {
            return newCalendar(((Date) other).getTime());
        } else if (other instanceof java.sql.Date) {
            long mills = ((java.sql.Date) other).getTime();
            return newCalendar(mills);
        } else if (other instanceof Time) {
            long mills = ((Time) other).getTime();
            return newCalendar(mills);
        } else if (other instanceof Timestamp) {
            long mills = ((Timestamp) other).getTime();
            return newCalendar(mills);
        } else if (other instanceof Number) {
            long mills = ((Number) other).longValue();
            // Any Number is taken as epoch milliseconds, and longValue drops the fraction of a
            // Double or BigDecimal value.
            return newCalendar(mills);
        } else if (other instanceof String) {
            return (Calendar) fromString((String) other);
        } else {
            throw new TypeCastException(other, this);
        }
    }

    static Calendar newCalendar(long millis) {
        // The calendar starts from the JVM default zone and locale and is then moved to the given
        // instant. Only the millisecond value carries over from the input.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    @Override
    public String getDefaultPattern() {
        return "HH:mm:ss";
    }

    @Override
    public Class<?> getReturnedClass() {
        return Calendar.class;
    }

    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }

    @Override
    public Object asDbObject(Object original) {
        Calendar cal = typeCast(original);
        if (cal == null) {
            return null;
        }

        return new java.sql.Timestamp(cal.getTimeInMillis());
    }

    public Object fromDbObject(Object original) {
        return typeCast(original);
    }

    @Override
    public String getType() {
        return "TIME";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            Timestamp time = rs.getTimestamp(columnName);
            // getTimestamp gives null for SQL NULL, which typeCast passes through as null.
            return typeCast(time);
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
