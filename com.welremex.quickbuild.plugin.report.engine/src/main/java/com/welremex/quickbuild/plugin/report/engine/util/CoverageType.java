/*
 * Names the kinds of coverage and parses a label into one by case-insensitive prefix, so "Lines"
 * or "method coverage" both match; null, empty or unmatched text throws IllegalArgumentException.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public enum CoverageType {
	
	CLASS, METHOD, BLOCK, LINE;
	
	public static CoverageType getType(String str){
		Preconditions.checkArgument(!Strings.isNullOrEmpty(str), "Coverage type should not be empty!");
		for(CoverageType each: CoverageType.values()){
			if(str.toLowerCase().startsWith(each.name().toLowerCase())) return each;				
		}
		throw new IllegalArgumentException("Unknown coverage type "+str);
	}
}
