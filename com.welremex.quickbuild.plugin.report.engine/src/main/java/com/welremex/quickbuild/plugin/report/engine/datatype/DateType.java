/*
 * Converts dates between Java objects, text and a DATE column. typeCast returns Date values as
 * they are and builds a Date from a Calendar, a number taken as epoch milliseconds, or a string.
 * Parsing without a pattern tries milliseconds first and then ISO date-time. Patterned text uses
 * the application's time zone, and the "age" pattern is rendered by DateUtils. Both database reads
 * and writes pass through typeCast.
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

import org.apache.commons.validator.routines.DateValidator;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateType extends AbstractDataType
{

	private static final long serialVersionUID = 1L;

    @Override
    public Object fromString(String str, String pattern, Locale locale) {
        if(Strings.isNullOrEmpty(str))
            return null;
		if (Strings.isNullOrEmpty(pattern)) {
			try {
				// Text that is all digits, such as "86400000", is taken as milliseconds since the
				// epoch; that value is one day after it.
				Long mills = Long.valueOf(str);
				if (mills != null)
					return new Date(mills);
			} catch (NumberFormatException e) {
				// not milliseconds, try ISO format below
			}

			// Any other unpatterned text is parsed as a full ISO date-time, and a text that does
			// not match surfaces as the parser's own exception.
			DateTime dt = ISODateTimeFormat.dateTime().parseDateTime(str);
			if (dt == null)
	            throw new TypeCastException(str, this);
			return dt.toDate();
		} else {
	        // Patterned text is read in the application's time zone; commons-validator returns
	        // null when the text does not match the pattern.
	        return DateValidator.getInstance().validate(str, pattern, locale, Context.getTimeZone());
		}
    }
    
    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Date date = typeCast(value);
        if(date == null)
            return null;
        // With no pattern, the output is the same ISO form that fromString parses, printed in the
        // default zone that DateTime uses.
        if (Strings.isNullOrEmpty(pattern))
			return ISODateTimeFormat.dateTime().print(new DateTime(date));
        else if ("age".equalsIgnoreCase(pattern)) {
        	return DateUtils.formatAge(date);
        }
        else 
        	return DateValidator.getInstance().format(date, pattern, locale, Context.getTimeZone());
    }

    @Override
    public Date typeCast(Object other) {
        if(other == null)
            return null;
        if(other instanceof Date)
            return (Date) other;
        if(other instanceof java.sql.Date) {
        	long mills = ((java.sql.Date)other).getTime();
            return new Date(mills);
        }
        if(other instanceof Time) {
        	long mills = ((Time)other).getTime();
            return new Date(mills);
        }
        if(other instanceof Timestamp) {
        	long mills = ((Timestamp)other).getTime();
            return new Date(mills);
        }
        if(other instanceof Calendar) {
        	long mills = ((Calendar)other).getTimeInMillis();
            return new Date(mills);
        }
        // Numbers are read as epoch milliseconds and truncated by longValue, so 1.9 becomes 1.
        if(other instanceof Number) {
        	long mills = ((Number)other).longValue();
        	return new Date(mills);
        }
        if(other instanceof String)
            return (Date) fromString((String)other);
        else
            throw new TypeCastException(other, this);
    }

    @Override
    public String getDefaultPattern() {
        return "MMM dd, yyyy";
    }

	@Override
	public Class<?> getReturnedClass() {
		return Date.class;
	}

	@Override
	public String getSqlType() {
		return "DATE";
	}

	@Override
    public Object asDbObject(Object original) {
    	Date date = typeCast(original);
		if (date == null)
			return null;
		// typeCast first brings any accepted input to a Date, and its full millisecond value is
		// handed to the java.sql.Date.
		return new java.sql.Date(date.getTime());
    }

	public Object fromDbObject(Object original) {
		return typeCast(original);
	}

    @Override
	public String getType() {
		return "DATE";
	}

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            java.sql.Date date = rs.getDate(columnName);
            // A SQL NULL column gives null from getDate, and typeCast passes it through as null.
            return typeCast(date);
        } catch (SQLException e) {
        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
