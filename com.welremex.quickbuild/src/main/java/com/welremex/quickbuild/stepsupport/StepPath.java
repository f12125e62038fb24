/*
 * Models a step's location in the step tree as an ordered list of elements, each a step name with
 * optional ordered parameters. Paths round-trip through a string form where elements are joined by
 * '>' and parameters follow '?' as key=value pairs joined by '&'. Equality, hashing, containment
 * and parent/child lookups all compare these strings, so two paths are equal exactly when their
 * rendered text matches.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

@ScriptApi
public class StepPath implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final char SEPARATOR = '>';
	
	/**
	 * Exposed directly through getElements; callers such as getParent and fromString mutate it in
	 * place.
	 */
	private List<Element> elements = new ArrayList<>();
	
	public List<Element> getElements() {
		return elements;
	}
	
	public StepPath getParent() {
		// A single-element path such as master has no parent, and neither does an empty one.
		if (elements.size() < 2) {
			return null;
		} else {
			StepPath parent = new StepPath();
			parent.getElements().addAll(elements);
			// This path's size minus one is the last index of the parent's copied list, so the
			// final element is dropped.
			parent.getElements().remove(elements.size()-1);
			return parent;
		}
	}
	
	public boolean contains(StepPath path) {
		if (path == null) {
			return false;
		} else {
			String str = toString();
			String pathStr = path.toString();
			// Requires the character after the prefix to be '>', so master>a contains master>a>b
			// but not master>ab, and a path never contains itself.
			if (pathStr.startsWith(str) && pathStr.length() != str.length()) {
				return pathStr.charAt(str.length()) == SEPARATOR;
			} else {
				return false;
			}
		}
	}
	
	public Element getLastElement() {
		// Throws on an empty path.
		Validate.notEmpty(elements);
		return elements.get(elements.size()-1);
	}
	
	/**
	 * Convert this path to a string. 
	 * 
	 * @return
	 * 			A string in format <code>master&gt;group1&gt;compile</code> for instance.
	 */
	@ScriptApi("Convert this path to a string.")
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (Element element: elements) 
			buffer.append(element.toString() + SEPARATOR);
		// Strips the separator appended after the final element.
		return StringUtils.stripEnd(buffer.toString(), String.valueOf(SEPARATOR));
	}
	
	public String toString(String separator) {
		StringBuffer buffer = new StringBuffer();
		for (Element element: elements) 
			buffer.append(element.toString() + separator);
		return StringUtils.stripEnd(buffer.toString(), String.valueOf(separator));
	}
	
	/** 
	 * Construct from string. 
	 * 
	 * @param string
	 * 			A string in format <code>master&gt;group1&gt;compile</code> for instance. 
	 * @return
	 * 			A path structure. 
	 */
	public static StepPath fromString(String string) {
		StepPath path = new StepPath();
		// Segments are trimmed and the first element must be named master, so 'master > compile'
		// parses while 'build>compile' throws.
		for (String each: StringUtils.splitAndTrim(string, SEPARATOR)) 
			path.getElements().add(Element.fromString(each));
		if (path.getElements().isEmpty() || !path.getElements().get(0).getStepName().equals("master")) 
			throw new QuickbuildException("Invalid step path: " + string); 
		return path;
	}
	
	public List<StepPath> findChildren(List<StepPath> paths) {
		List<StepPath> children = new ArrayList<>();
		for (StepPath path: paths) {
			StepPath parent = path.getParent();
			// Only direct children match: for master>a, master>a>b is returned but master>a>b>c is
			// not.
			if (parent != null && parent.equals(this))
				children.add(path);
		}
		return children;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StepPath))
			return false;
		StepPath otherPath = (StepPath) other;
		return toString().equals(otherPath.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public static class Element implements Serializable {

		private static final long serialVersionUID = 1L;
		private String stepName;
		/**
		 * Insertion order is kept, so the rendered string, and with it equality and hashing,
		 * depends on the order of parameters.
		 */
		private Map<String, String> params = new LinkedHashMap<>();

		public Element(String stepName) {
			this.stepName = stepName;
		}

		public Element(String stepName, Map<String, String> params) {
			this.stepName = stepName;
			this.params = params;
		}
		
		public String getStepName() {
			return stepName;
		}

		public Map<String, String> getParams() {
			return params;
		}
		
		@Override
		public String toString() {
			// e.g. step test with os=linux then jdk=8 renders as test?os=linux&jdk=8.
			if (!params.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(stepName + "?");
				for (Map.Entry<String, String> entry: params.entrySet()) {
					buffer.append(entry.getKey() + "=" + entry.getValue());
					buffer.append("&");
				}
				return StringUtils.stripEnd(buffer.toString(), "&");
			} else {
				return stepName;
			}
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Element))
				return false;
			Element otherElement = (Element) other;
			return toString().equals(otherElement.toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}
		
		public static Element fromString(String string) {
			// Splits at the first '?', then each '&'-separated pair at its first '='; a repeated
			// key keeps the later value.
			if (string.indexOf('?') != -1) {
				String stepName = StringUtils.substringBefore(string, "?");
				String paramsString = StringUtils.substringAfter(string, "?");
				Map<String, String> params = new LinkedHashMap<>();
				for (String each: StringUtils.splitAndTrim(paramsString, "&")) {
					params.put(StringUtils.substringBefore(each, "="), StringUtils.substringAfter(each, "="));
				}
				return new Element(stepName, params);
			} else {
				return new Element(string);
			}
		}
	}
}
