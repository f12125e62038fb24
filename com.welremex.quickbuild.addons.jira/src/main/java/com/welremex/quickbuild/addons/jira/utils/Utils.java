/*
 * Static helpers for trimming strings, reading and writing key=value text, wording durations and
 * ages for display, and formatting dates with Joda-Time.
 */
package com.welremex.quickbuild.addons.jira.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public class Utils {
    public static final String RESOURCE_KEY = "com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin";

    /**
     * Keeps the first 12 characters; a string shorter than 12 throws
     * StringIndexOutOfBoundsException.
     */
    public static String shortHash(String original) {
        return original.substring(0, 12);
    }
    
    /**
     * Strips trailing characters found in the set, or whitespace when the set is null; null and
     * empty input come back unchanged because getStripEnd returns -1 for them.
     */
    public static String stripEnd(String str, String stripChars) {
    	    int end = getStripEnd(str, stripChars);
    	    return (end < 0 ? str : str.substring(0, end));
    }
    
    /**
     * Returns the index just past the last kept character; an empty set keeps the full length.
     */
    private static int getStripEnd(String str, String stripChars) {
		int end;
		if (str == null || (end = str.length()) == 0) {
		    return -1;
		}
		if (stripChars == null) {
		    while ((end != 0) && Character.isWhitespace(str.charAt(end - 1))) {
		        end--;
		    }
		} else if (stripChars.length() == 0) {
		    return end;
		} else {
		    while ((end != 0) && (stripChars.indexOf(str.charAt(end - 1)) != -1)) {
		        end--;
		    }
		}
		return end;    	
    }
    
    public static String normalizeUrl(String url) {
    	    return stripEnd(url, "/\\");
    }

    /**
     * Zero and sub-second values get their own wording, e.g. 500 gives "500 mils"; from 1000 up,
     * commons-lang writes words with leading and trailing zero units suppressed, e.g. 90000 gives
     * "1 minute 30 seconds".
     */
    public static String formatDuration(Long mils) {
        if (mils == 0) {
            return "0 mil";
        } else if (mils < 1000) {
        		return mils + " mils";
        } else {
        		return DurationFormatUtils.formatDurationWords(mils, true, true);
        }
    }
    
    /**
     * Parses one pair per line, split at the first '='; keys are trimmed but values are kept as
     * they are, and blank lines, lines without '=' and lines that start with it are dropped; e.g.
     * "a = 1\n=x\nb" gives one entry, key "a" with value " 1".
     */
    public static Map<String, String> stringToMap(String str) {
        Map<String, String> associations = new LinkedHashMap<String, String>();
        if (StringUtils.isEmpty(str)) {
            return associations;
        }
        
        String[] lines = StringUtils.split(str, '\n');
        for (String each: lines) {
            // parse key-value pairs
            if (StringUtils.isBlank(each)) {
                continue;
            }
            int pos = each.indexOf('=');
            if (pos > 0) {
                String key = each.substring(0, pos);
                String value = each.substring(pos + 1);
                
                // A repeated key keeps its first position in the LinkedHashMap but takes the last
                // value.
                associations.put(key.trim(), value);
            }
        }
        
        return associations;
    }
    
    /**
     * Writes one key=value line per entry in map order, the form that stringToMap reads back.
     */
    public static String mapToString(Map<String, String> map) {
        StringBuffer sb = new StringBuffer();
        for (String key: map.keySet()) {
            String value = map.get(key);
            sb.append(key).append('=').append(value).append('\n');
        }
         
        return sb.toString();
    }

    /**
     * A count of 1 gets an article, e.g. "an hour ago" or "a day ago"; other counts get a plural,
     * e.g. 3 gives "3 days ago".
     */
    private static final String formatAge(int dur, String unit) {
        if (dur == 1) {
            if ("hour".equalsIgnoreCase(unit)) {
                return "an hour ago";
            } else {
                return "a " + unit + " ago";
            }
        } else {
        		return dur + " " + unit + "s ago";
        }
    }

    /**
     * Reports only the largest non-zero unit of the period from date to now, checking years,
     * months, weeks, days, hours, minutes and seconds in turn; a date in the future has no
     * positive field and gives "just now".
     */
    public static String formatAge(Date date) {
        Date now = new Date();
        DateTime dtBefore = new DateTime(date);
        DateTime dtNow = new DateTime(now);
        Period period = new Period(dtBefore, dtNow);

        int years = period.getYears();
        if (years > 0) {
            return formatAge(years, "year");
        } else {
            int months = period.getMonths();
            if (months > 0) {
                return formatAge(months, "month");
            } else {
                int weeks = period.getWeeks();
                if (weeks > 0) {
                    return formatAge(weeks, "week");
                } else {
                    int days = period.getDays();
                    int hours = period.getHours();
                    if (days > 0) {
                        // Only a days value of exactly 1 passes this test, so one day back reads
                        // "yesterday".
                        if (days >= 1 && days < 2) {
                            return "yesterday";
                        } else {
                            return formatAge(days, "day");
                        }
                    } else {
                        if (hours > 0) {
                            // Under 6 hours the hour count is used; from 6 hours up, an earlier
                            // time on the previous calendar day reads "yesterday", e.g. 8 hours
                            // ago across midnight, while 8 hours within the same day gives "8
                            // hours ago".
                            if (hours < 6) {
                            		return formatAge(hours, "hour");
                            } else if (dtNow.getDayOfYear() - dtBefore.getDayOfYear() == 1) {
                            		// 6 hours or more, and on the previous calendar day
                                return "yesterday";
                            } else {
                            		return formatAge(hours, "hour");
                            }
                        } else {
                            int minutes = period.getMinutes();
                            if (minutes > 0) {
                            		return formatAge(minutes, "minute");
                            } else {
                                int seconds = period.getSeconds();
                                if (seconds > 0)
                                    return formatAge(seconds, "second");
                                else
                                    return "just now";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when either date is null rather than passing null on.
     */
    public static boolean isSameDay(Date date1, Date date2) {
    		if (date1 == null)
    			return false;
    		
    		if (date2 == null)
    			return false;
    		
        return DateUtils.isSameDay(date1, date2);
    }
    
    public static String formatDate(Date date) {
        // The default pattern prints the full month name, a two-digit day and the year.
        return formatDate(date, "MMMMM dd, yyyy");
    }
    
    public static String formatDate(Date date, String pattern) {
        // Builds a formatter from the pattern on each call; the date is printed in the default
        // time zone.
        return DateTimeFormat.forPattern(pattern).print(new DateTime(date));
    }
}
