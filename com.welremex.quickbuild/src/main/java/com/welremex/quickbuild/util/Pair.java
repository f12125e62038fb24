/*
 * Holds two values of possibly different types; equality and hash are computed from both values,
 * and either may be null. Both values are settable, so changing one after storing the pair in a
 * hash-based set or map changes its hash and the pair can no longer be found there.
 */
package com.welremex.quickbuild.util;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Pair<First, Second> implements Serializable {

	private static final long serialVersionUID = 1L;

	private First first;
	
	private Second second;
	
	public Pair() {
	}
	
	public Pair(First first, Second second) {
		this.first = first;
		this.second = second;
	}

	public First getFirst() {
		return first;
	}

	public void setFirst(First first) {
		this.first = first;
	}

	public Second getSecond() {
		return second;
	}

	public void setSecond(Second second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair))
			return false;
		Pair<?, ?> otherPair = (Pair<?, ?>) other;
		return new EqualsBuilder().append(first, otherPair.first).append(second, otherPair.second).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(first).append(second).toHashCode();
	}

	@Override
	public String toString() {
		// Joins the two values with a colon, so a pair of "a" and null prints "a:null".
		return first + ":" + second;
	}
	
}
