package com.welremex.quickbuild.plugin.report.junit;

import org.apache.commons.lang.StringUtils;

/**
 * Picks the more severe of two test statuses.
 * 
 * Statuses in order of severity:
 * -	Skip (also used for an empty status)
 * -	Pass
 * -	Failure
 * -	Error
 */

public class JUnitHelper {
	
	public enum Status { SKIP, PASS, FAILURE, ERROR };
	
	public static String evaluateStatus(String current, String source) {
		Status sCurrent = Status.SKIP;
		Status sSource = Status.SKIP;
		
		if (!StringUtils.isEmpty(current)) {
			// Any text other than the four status names, in any case, throws
			// IllegalArgumentException here.
			sCurrent = Status.valueOf(current.toUpperCase());
		}
		
		if (!StringUtils.isEmpty(source)) {
			sSource = Status.valueOf(source.toUpperCase());
		}
		
		// On equal severity current is kept, so ("pass", "PASS") returns "pass"; the original
		// string is returned, not the enum name.
		if (sSource.ordinal() - sCurrent.ordinal() > 0) {
			return source;
		} else {
			return current;
		}
	}
	
}
