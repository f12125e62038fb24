/*
 * Matches a node when one of its attributes compares to an expected value under a chosen string
 * operator, and builds a two-line reason that names the attribute, the operator and the value.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On node with specified attribute value", order=190)
public class HashAttributeValueMatcher extends AttributeMatcher {
	
	private static final long serialVersionUID = 1L;

	private Operator operator;
	
	private String value;

	@Editable(order=20)
	@NotNull
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Editable(order=30, description="Specify expected value here. In case of operator "
			+ "<em>matches_regular_expression</em>, this field expects a " 
			+ "<a href=\"http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html\">Java "
			+ "regular expression pattern</a>.")
	@NotEmpty
	@Scriptable
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Each constant compares the node's actual value with the configured expected value; all of
	 * them are case-sensitive except equals_ignore_case.
	 */
	public static enum Operator {
		equals {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.equals(expected);
			}
		}, 
		
		equals_ignore_case {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.equalsIgnoreCase(expected);
			}
		}, 
		
		contains {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.contains(expected);
			}
		}, 
		
		matches_regular_expression {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				// String.matches must match the whole value: for the actual value "linux-x64", the
				// expected value "linux" fails but "linux.*" succeeds; an invalid pattern throws
				// PatternSyntaxException.
				return actual.matches(expected);
			}
		}, 
		
		begin_with {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.startsWith(expected);
			}
		}, 
		
		ends_with {
			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.endsWith(expected);
			}
		};
		
		public abstract boolean isSatisfied(String actual, String expected);
	}

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// A missing attribute reads as the empty string, so, for example, equals "x" or contains
		// "x" is false rather than failing on null.
		boolean result = getOperator().isSatisfied(node.getAttribute(getAttribute(), ""), getValue());
		if (result) 
			return new MatchResult(true, "Value of attribute '" + getAttribute() + "'\n" 
					+ getOperator().name() + " " + getValue());
		else 
			return new MatchResult(false, "Value of attribute '" + getAttribute() + "'\n" 
					+ "does not " + getOperator().name() + " " + getValue());
	}

}
