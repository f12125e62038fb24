package com.welremex.quickbuild.web.component.icon;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * An ordered set of CSS class names. Adding a name that is already present has no effect, so
 * merging "a b" with "b c" gives "a b c".
 */
public class CssClassNames {

	private final Set<String> names = new LinkedHashSet<>();
	
	private CssClassNames() {
	}
	
	/**
	 * Parses a class attribute value; null or blank gives an empty set.
	 */
	public static CssClassNames parse(String value) {
		return new CssClassNames().addRaw(value);
	}
	
	/**
	 * Joins the given class names, each possibly holding several space separated names, into one
	 * attribute value without duplicates.
	 */
	public static String join(Collection<String> values) {
		CssClassNames classNames = new CssClassNames();
		if (values != null) {
			for (String value: values)
				classNames.addRaw(value);
		}
		return classNames.asString();
	}
	
	/**
	 * Adds the names of a raw attribute value, split at whitespace.
	 */
	public CssClassNames addRaw(String value) {
		if (value != null) {
			for (String name: StringUtils.split(value)) 
				names.add(name);
		}
		return this;
	}
	
	public String asString() {
		return StringUtils.join(names, " ");
	}
	
	@Override
	public String toString() {
		return asString();
	}
	
}
