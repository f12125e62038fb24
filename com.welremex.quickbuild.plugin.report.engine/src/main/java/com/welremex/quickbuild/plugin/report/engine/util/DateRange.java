/*
 * Holds a begin and an end date, with factories for the calendar week and month around a day,
 * whole-day containment tests, and counts of the days, weeks and months spanned. Day-level steps
 * use commons-lang truncation in the default time zone, while the counts use Joda-Time. toString
 * and toShortString format through DataTypes.DATE, and validate reports ordering and future-date
 * errors to an ErrorContext.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Weeks;

public class DateRange implements Serializable, Validatable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String DATE_FORMAT_PATTERN = "MMMMM dd, yyyy";

	private Date beginDate;
	
	private Date endDate;
	
	/**
	 * Joda weeks start on Monday, so a Saturday gives the Monday five days earlier and the Sunday
	 * one day later; both ends keep the time of day.
	 */
	public static DateRange weekOfDay(Date day) {
		MutableDateTime monday = new MutableDateTime(day);
		MutableDateTime sunday = monday.copy();
		monday.setDayOfWeek(DateTimeConstants.MONDAY);
		sunday.setDayOfWeek(DateTimeConstants.SUNDAY);
		
		return new DateRange(monday.toDate(), sunday.toDate());
	}
	
	public static DateRange monthOfDay(Date day) {
		MutableDateTime first = new MutableDateTime(day);
		MutableDateTime last = first.copy();
		// The property's minimum is 1 and its maximum is the length of that day's month, such as
		// 28 or 29 for February.
		first.setDayOfMonth(first.dayOfMonth().getMinimumValue());
		last.setDayOfMonth(last.dayOfMonth().getMaximumValue());
		
		return new DateRange(first.toDate(), last.toDate());
	}
	
	/**
	 * By default the range is the month ending now.
	 */
	public DateRange() {
		endDate = new Date();
		beginDate = DateUtils.addMonths(endDate, -1);
	}
	
	public DateRange(Date beginDate, Date endDate) {
		this.beginDate = beginDate;
		this.endDate = endDate;
	}
	
	/**
	 * Begin is widened to midnight of its day and end to midnight of the following day, so any
	 * instant on either boundary day counts; a null date throws.
	 */
	public boolean contains(Date date) {
		if (date.compareTo(beginOfDay(beginDate)) >= 0 && 
				date.compareTo(endOfDay(endDate)) < 0)  
			return true;
		else
			return false;
	}
	
	private Date beginOfDay(Date date) {
		return DateUtils.truncate(date, Calendar.DATE);
	}
	
	private Date endOfDay(Date date) {
		Date d = DateUtils.truncate(date, Calendar.DATE);
		return DateUtils.addDays(d, 1);
	}
	
	@Editable
	public Date getBeginDate() {
		return beginDate;
	}
	
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	@Editable
	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Equal instants are invalid; only a strictly later end passes.
	 */
	public boolean isValid() {
		if (endDate.after(beginDate))
			return true;
		else 
			return false;
	}
	
	/**
	 * Times of day are dropped before counting, so 23:00 on one day to 01:00 the next gives 1, and
	 * an end before begin gives a negative count.
	 */
	public int days() {		
		Period period = new Period(LocalDate.fromDateFields(beginDate), LocalDate.fromDateFields(endDate), PeriodType.days());
		return period.getDays();
	}
	
	public int weeks() {
		// Both ends are pushed out to whole weeks, so a range inside one week gives 0 and one
		// spanning two consecutive weeks gives 1.
		MutableDateTime monday = new MutableDateTime(beginDate);
		monday.setDayOfWeek(DateTimeConstants.MONDAY);
		
		MutableDateTime sunday = new MutableDateTime(endDate);
		sunday.setDayOfWeek(DateTimeConstants.SUNDAY);
		
		return Weeks.weeksBetween(monday, sunday).getWeeks();
	}
	
	public int months() {
		MutableDateTime start = new MutableDateTime(beginDate);
		// The range is stretched to whole months in the same way: begin and end in the same month
		// give 0, and in consecutive months give 1.
		start.setDayOfMonth(start.dayOfMonth().getMinimumValue());
		
		MutableDateTime end = new MutableDateTime(endDate);
		end.setDayOfMonth(end.dayOfMonth().getMaximumValue());
		
		return Months.monthsBetween(start, end).getMonths();
	}
	
	public static void main(String[] args) {
		DateTime start = new DateTime(2010, 2, 13, 14, 20, 30, 0);
		DateTime end = new DateTime(2010, 2, 13, 12, 18, 30, 0);
		
		DateRange range = new DateRange(start.toDate(), end.toDate());
		
		System.out.println("Days: " + range.days());
		System.out.println("Weeks: " + range.weeks());
		System.out.println("Months: " + range.months());
		System.out.println("WeeK of day: " + weekOfDay(start.toDate()));
		System.out.println("Month of day: " + monthOfDay(start.toDate()));
		
		Date date = new Date();
		DateTime dt = new DateTime(date);
		dt = new DateTime(2010, 4, 29, 0, 0, 0, 0);
		System.out.println(dt.toDate());
		
		date = DateUtils.truncate(date, Calendar.HOUR);
		System.out.println(date);
	}

	public String toShortString() {
		return DataTypes.DATE.asString(beginDate, "MMM d")
				+ " - " + DataTypes.DATE.asString(endDate, "MMM d");
	}
	
	@Override
	public String toString() {
		// A single day is shown once with a weekday prefix; otherwise both ends are shown.
		if (DateUtils.isSameDay(beginDate, endDate)) {
			return DataTypes.DATE.asString(beginDate, "EEEEE, " + DATE_FORMAT_PATTERN);
		} else {
			return DataTypes.DATE.asString(beginDate, DATE_FORMAT_PATTERN)
					+ " - " + DataTypes.DATE.asString(endDate, DATE_FORMAT_PATTERN);
		}		
	}
	
	@Override
	public void validate(Set<String> fields, ErrorContext context) {
		if (!isValid())
			context.setError("End date shouldn't be after Begin date.");
		// Separately from the ordering check, an end later than the current instant adds a second
		// error.
		if (endDate.after(new Date()))
			context.setError("End date shouldn't be after today.");
	}
}
