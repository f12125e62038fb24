/*
 * Holds millisecond constants and static helpers for epoch time: converting between milliseconds
 * and whole Unix seconds, offsetting a given or current time, and snapping a timestamp to a grid
 * of fixed intervals.
 */
package com.welremex.quickbuild.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeUtils {
	
	/**
	 * Every constant is in milliseconds, so DAY is 86,400,000.
	 */
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long FIVE_MINUTE = 5 * MINUTE;	
	public static final long HOUR =  60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long SIX_HOUR = 6 * HOUR;
    
    public static long nowUnixTime() {
        return toUnixTime(System.currentTimeMillis());
    }
    
    /**
     * Truncates toward zero: 1999 ms gives 1 second.
     */
    public static long toUnixTime(long millisSinceEpoch) {
		return TimeUnit.MILLISECONDS.toSeconds(millisSinceEpoch);
    }
    
    public static Date unixTimeToDate(long seconds) {
		// A Date is an instant, so the UTC zone does not change the result.
		return new DateTime(TimeUnit.SECONDS.toMillis(seconds), DateTimeZone.UTC).toDate();
    }
	
	public static long now() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Reads the system clock, so two calls a moment apart give different results.
	 */
	public static long ago(long millis) {
		return ago(now(), millis);
	}
	
	public static long ago(long now, long millis) {
		return now - millis;
	}
	
	public static long plus(long now, long millis) {
		return now + millis;
	}
	
	public static long minus(long now, long millis) {
		return now - millis;
	}
    
    /**
     * With approxTime 1700 and interval 1000, the result is 1000.
     */
    public static long roundDownTime(long approxTime, long interval) {
        // The Java remainder keeps the sign of approxTime, so -1700 with interval 1000 gives mod
        // -700 and result -1000, rounding toward zero. An interval of zero throws
        // ArithmeticException.
        long mod = approxTime % interval;
        return approxTime - mod;
    }

    public static long closestTime(long approxTime, long interval) {
        // This uses the same signed remainder as roundDownTime, so negative times snap toward zero
        // rather than to the nearest step.
        long mod = approxTime % interval;
        // Exactly half rounds down: 1500 gives 1000, while 1700 gives 2000.
        if (mod > interval / 2)
            approxTime += interval;
        return approxTime - mod;
    }

}
