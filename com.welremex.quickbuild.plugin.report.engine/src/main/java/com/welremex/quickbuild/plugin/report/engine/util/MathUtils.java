/*
 * Number helpers that treat values within 1e-8 of zero as zero and return 0 instead of failing on
 * division by zero.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

public class MathUtils {
	
	
	public static boolean isZero(Object num) {
		if (num==null) return false;
		if (!(num instanceof Number)) return false;
		Number number = (Number)num;
		return Math.abs(number.doubleValue()) < 0.00000001;
	}
	
	public static double divide(Number a, Number b) {
		if (isZero(b)) return 0;
		return a.doubleValue() / b.doubleValue();
	}
	
	public static double divide(int a, int b) {
		// Widening a to double keeps the fraction, so divide(1, 2) gives 0.5.
		return b==0?0:(new Double(a)/b);
	}
	
	public static void main(String[] args) {
		
		double x = 1;
		for (int i=0; i<10; i++) x-=0.1;
		System.out.println(MathUtils.isZero(x));
	}

}
