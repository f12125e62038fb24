/*
 * Exposes the current date and time to scripts as strings. Each getter reads a fresh Calendar in
 * the default time zone and locale at call time, so nothing is kept between calls. Day, hour,
 * minute, second and numeric month are zero-padded to two digits, while the other numbers are not.
 * Day and month names always come from US English symbols.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

@ScriptApi("A simple calendar object.")
@SuppressWarnings("deprecation")
public class SimpleCalendar {

	@ScriptApi("Get day of month. Possible values are from 01 to 31.")
	public String getDayOfMonth() {
		// Pads single digits, so 7 gives "07" and 15 gives "15".
		int value = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		String dayOfMonth;
		if (value < 10) 
			dayOfMonth = "0" + value;
		else
			dayOfMonth = String.valueOf(value);
		
		return dayOfMonth;
	}

	@ScriptApi("Get day of week, for example: Mon, Sat.")
	public String getDayOfWeek() {
		// getShortWeekdays is indexed by the Calendar day constants, from SUNDAY=1 to SATURDAY=7,
		// so DAY_OF_WEEK is used directly; 2 gives "Mon".
		return new DateFormatSymbols(Locale.US).getShortWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
	}

	@ScriptApi("Get numeric day of week. Possible values are from 1 to 7.")
	public String getNumericDayOfWeek() {
		// Monday is 1 and Sunday is 7.
		int value = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// Sunday gives 1-1=0, which is mapped to 7; Saturday gives 7-1=6.
		return String.valueOf(value == 0 ? 7 : value);
	}

	@ScriptApi("Get day of year, possible values are from 1 to 365.")
	public String getDayOfYear() {
		return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
	}

	@ScriptApi("Get hour. Possible values are from 00 to 23")
	public String getHour() {
		int value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String hour;
		if (value < 10) 
			hour = "0" + value;
		else
			hour = String.valueOf(value);
		return hour;
	}
	
	@ScriptApi("Get hour of half day. Possible values are from 0 to 11")
	public String getHourOfHalfDay() {
		// HOUR is 0 at both midnight and noon, and the result is unpadded, so 3 pm gives "3".
		return String.valueOf(Calendar.getInstance().get(Calendar.HOUR));
	}
	
	@ScriptApi("Get am/pm of the day. Possible values are am and pm")
	public String getAMPM() {
		int ampm = Calendar.getInstance().get(Calendar.AM_PM);
		if (ampm == Calendar.AM)
			return "am";
		else
			return "pm";
	}

	@ScriptApi("Get minute. Possible values are from 00 to 59.")
	public String getMinute() {
		int value = Calendar.getInstance().get(Calendar.MINUTE);
		String minute;
		if (value < 10) 
			minute = "0" + value;
		else
			minute = String.valueOf(value);
		return minute;
	}

	@ScriptApi("Get second. Possible values are from 00 to 59.")
	public String getSecond() {
		int value = Calendar.getInstance().get(Calendar.SECOND);
		String second;
		if (value < 10) 
			second = "0" + value;
		else
			second = String.valueOf(value);
		return second;
	}

	@ScriptApi("Get month. For example: Jan, Feb.")
	public String getMonth() {
		// MONTH is zero-based and matches the getShortMonths index, so 0 gives "Jan".
		return new DateFormatSymbols(Locale.US).getShortMonths()[Calendar.getInstance().get(Calendar.MONTH)];
	}
	
	@ScriptApi("Get numeric month. Possible values are from 01 to 12.")
	public String getNumericMonth() {
		// Adds one to the zero-based month, so Calendar.MONTH 8 gives "09".
		int value = Calendar.getInstance().get(Calendar.MONTH)+1;
		String numericMonth;
		if (value < 10) 
			numericMonth = "0" + value;
		else
			numericMonth = String.valueOf(value);
		return numericMonth;
	}
	
	@ScriptApi("Get week of year. For example: 1, 2.")
	public String getWeekOfYear() {
		// Week numbering follows the default locale's first day of the week and its minimal days
		// in the first week.
		return String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
	}

	@ScriptApi("Get year. For example, 2005, 2006.")
	public String getYear() {
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	}

	@ScriptApi("Get short year. For example: 05, 06.")
	public String getShortYear() {
		// Drops the first two characters, so "2006" gives "06".
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
	}

}
