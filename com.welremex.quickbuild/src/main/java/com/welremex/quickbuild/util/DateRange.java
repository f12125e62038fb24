package com.welremex.quickbuild.util;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Weeks;

/**
 * A begin/end date pair. Validation requires both dates, begin not after end, and end not in the
 * future.
 */
public class DateRange implements Serializable, Validatable {
	
	private static final long serialVersionUID = 1L;

	private static final String DATE_FORMAT_PATTERN = "MMMMM dd, yyyy";
	
	private Date beginDate;
	
	private Date endDate;

	/**
	 * Get date range of a week.
	 * 
	 * @return week of the containing day, with weekday begin from monday. 
	 */
	public static DateRange weekOfDay(Date day) {
		// Both ends keep the time of day of the given date. Joda's days 1 and 7 are Monday and
		// Sunday of the same ISO week, so a Wednesday yields the Monday before and the Sunday
		// after.
		MutableDateTime monday = new MutableDateTime(day);
		MutableDateTime sunday = monday.copy();
		monday.setDayOfWeek(1);
		sunday.setDayOfWeek(7);
		return new DateRange(monday.toDate(), sunday.toDate());
	}
	
	/**
	 * Get date range of a month.
	 * 
	 * @return month of the containing day.
	 */
	public static DateRange monthOfDay(Date day) {
		MutableDateTime first = new MutableDateTime(day);
		MutableDateTime last = first.copy();
		// The maximum depends on the month, for example 28 or 29 in February. The time of day is
		// kept.
		first.setDayOfMonth(first.dayOfMonth().getMinimumValue());
		last.setDayOfMonth(last.dayOfMonth().getMaximumValue());

		return new DateRange(first.toDate(), last.toDate());
	}
	
	public DateRange() {
		/*
		 * Use one month duration ending now as default.  
		 */ 
		endDate = new Date();
		beginDate = DateUtils.addMonths(endDate, -1);
	}
	
	public DateRange(Date beginDate, Date endDate) {
		this.beginDate = beginDate;
		this.endDate = endDate;
	}
	
	public DateRange(long begin, long end) {
		this(new Date(begin), new Date(end));
	}
	
	/**
	 * After this, endDate is midnight of the following day, e.g. Feb 13 14:20 becomes Feb 14
	 * 00:00.
	 */
	public void truncateToDay() {
		beginDate = beginOfDay(beginDate);
		endDate = endOfDay(endDate);
	}
	
	/**
	 * 
	 * @param date
	 * @return <code>true</code> if specified date is between or equals to 
	 * begin date and end date, <code>false</code> otherwise. 
	 */
	public boolean contains(Date date) {
		// This is a half-open range covering the whole begin and end days. Begin Feb 1 10:00 and
		// end Feb 3 09:00 contain Feb 3 23:59 but not Feb 4 00:00.
		return date.compareTo(beginOfDay(beginDate)) >= 0 && date.compareTo(endOfDay(endDate)) < 0;
	}
	
	/**
	 * 
	 * @param date
	 * @param field can be {@link Calendar#DATE}, {@link Calendar#MONTH}, etc. 
	 * @return <code>true</code> if specified date is between or equals to 
	 * begin date and end date (with begin and end date and date truncated), 
	 * <code>false</code> otherwise.
	 * @see DateUtils#truncate(Date, int)
	 */
	public boolean contains(Date date, int field) {
		Date b = DateUtils.truncate(beginDate, field);
		Date e = DateUtils.truncate(endDate, field);
		Date d = DateUtils.truncate(date, field);
		
		// Both ends are inclusive once all three dates are truncated to the same field.
		return d.compareTo(b) >= 0 && d.compareTo(e) <= 0;
	}
	
	private Date beginOfDay(Date date) {
		return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
	}
	
	private Date endOfDay(Date date) {
		Date d = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
		// The next midnight, used as an exclusive upper bound.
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
	
	public boolean isValid() {
		// Equal dates are valid. Both dates must be non-null.
		return beginDate.compareTo(endDate) <= 0;
	}
	
	public int days() {
		// Only calendar dates are compared, not times. A same-day range gives 0, and begin after
		// end gives a negative count.
		Period period = new Period(LocalDate.fromDateFields(beginDate), 
				LocalDate.fromDateFields(endDate), PeriodType.days());
		return period.getDays();
	}
	
	/**
	 * @return number of weeks between begin and end date. 
	 */
	public int weeks() {
		// The range is widened to whole weeks. Wed Feb 10 to Tue Feb 16, 2010 becomes Feb 8 to Feb
		// 21, which is 13 days and so 1 week. A range inside one week gives 0.
		MutableDateTime monday = new MutableDateTime(beginDate);
		monday.setDayOfWeek(1);
		MutableDateTime sunday = new MutableDateTime(endDate);
		sunday.setDayOfWeek(7);
		return Weeks.weeksBetween(monday, sunday).getWeeks();
	}
	
	/**
	 * @return number of months between begin and end date. 
	 */
	public int months() {
		// The range is widened to whole months. Jan 15 to Feb 10 becomes Jan 1 to Feb 28, which is
		// 1 month. A range inside one month gives 0.
		MutableDateTime start = new MutableDateTime(beginDate);
		start.setDayOfMonth(start.dayOfMonth().getMinimumValue());
		MutableDateTime end = new MutableDateTime(endDate);
		end.setDayOfMonth(end.dayOfMonth().getMaximumValue());
		return Months.monthsBetween(start, end).getMonths();
	}
	
	/**
	 * In this sample, end is earlier than begin on the same day, so days, weeks and months all
	 * print 0.
	 */
	public static void main(String[] args) {
		DateTime start = new DateTime(2010, 2, 13, 14, 20, 30, 0);
		DateTime end = new DateTime(2010, 2, 13, 12, 18, 30, 0);
		DateRange range = new DateRange(start.toDate(), end.toDate());
		System.out.println("Days: " + range.days());
		System.out.println("Weeks: " + range.weeks());
		System.out.println("Months: " + range.months());
		System.out.println("WeeK of day: " + DateRange.weekOfDay(start.toDate()));
		System.out.println("Month of day: " + DateRange.monthOfDay(start.toDate()));
	}

	public String toShortString() {
		return DateUtils.formatDate(beginDate, "MMM d") + " - " 
				+ DateUtils.formatDate(endDate, "MMM d");
	}
	
	public String format(String pattern) {
		// Both dates fall on the same day, so only one is shown.
		if (DateUtils.isSameDay(beginDate, endDate)) {
			return DateUtils.formatDate(beginDate, pattern);
		} 
		else {
			return DateUtils.formatDate(beginDate, pattern)	+ " - " 
						+ DateUtils.formatDate(endDate, pattern);
		}
	}
	
	@Override
	public String toString() {
		if (DateUtils.isSameDay(beginDate, endDate)) {
			return DateUtils.formatDate(beginDate, "EEEEE, " + DATE_FORMAT_PATTERN);
		} 
		else {
			return DateUtils.formatDate(beginDate, DATE_FORMAT_PATTERN)	+ " - " 
						+ DateUtils.formatDate(endDate, DATE_FORMAT_PATTERN);
		}
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// Checked first so that isValid() never compares null dates.
		if (beginDate == null || endDate == null) {
			errorContext.setError("Begin date or end date shouldn't be empty.");
		}
		else {
			if (!isValid()) {
				errorContext.setError("Begin date shouldn't be after end date.");
			}
			
			// This compares with the current moment, so an end date later today is rejected.
			if (endDate.after(new Date())) {
				errorContext.setError("End date shouldn't be after today.");
			}
		}
	}
}
