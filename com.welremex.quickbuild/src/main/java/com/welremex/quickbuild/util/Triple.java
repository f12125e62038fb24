/*
 * Holds three values of independent types, fixed at construction and exposed only through getters;
 * serializing it also serializes each of the three values, so each must itself be serializable.
 */
package com.welremex.quickbuild.util;

import java.io.Serializable;

public class Triple<First, Second, Third> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final First first;
	
	private final Second second;
	
	private final Third third;
	
	public Triple(First first, Second second, Third third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public First getFirst() {
		return first;
	}

	public Second getSecond() {
		return second;
	}

	public Third getThird() {
		return third;
	}

}
