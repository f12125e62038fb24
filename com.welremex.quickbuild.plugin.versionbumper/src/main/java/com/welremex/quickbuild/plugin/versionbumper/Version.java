package com.welremex.quickbuild.plugin.versionbumper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Maven-like version: numbers separated by dots, optionally followed by a qualifier after "-",
 * for example "1.2.3" or "2.0-SNAPSHOT". A version with a qualifier comes before the same numbers
 * without one.
 */
public class Version implements Comparable<Version> {

	private final List<Integer> numbers = new ArrayList<>();
	
	private final String qualifier;
	
	public Version(String version) {
		String numberPart = version.trim();
		String qualifier = null;
		int index = numberPart.indexOf('-');
		if (index != -1) {
			qualifier = numberPart.substring(index+1);
			numberPart = numberPart.substring(0, index);
		}
		for (String each: numberPart.split("\\.")) {
			try {
				numbers.add(Integer.parseInt(each));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Unrecognized version: " + version);
			}
		}
		this.qualifier = qualifier;
	}
	
	/**
	 * Increases the last number by one, for example "1.2.3" becomes "1.2.4".
	 */
	public void increase() {
		int last = numbers.size() - 1;
		numbers.set(last, numbers.get(last) + 1);
	}
	
	@Override
	public int compareTo(Version other) {
		for (int i=0; i<Math.max(numbers.size(), other.numbers.size()); i++) {
			int number = i<numbers.size()? numbers.get(i): 0;
			int otherNumber = i<other.numbers.size()? other.numbers.get(i): 0;
			if (number != otherNumber)
				return number < otherNumber? -1: 1;
		}
		if (qualifier == null)
			return other.qualifier == null? 0: 1;
		else if (other.qualifier == null)
			return -1;
		else
			return qualifier.compareTo(other.qualifier);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Integer each: numbers) {
			if (builder.length() != 0)
				builder.append('.');
			builder.append(each);
		}
		if (qualifier != null)
			builder.append('-').append(qualifier);
		return builder.toString();
	}
	
}
