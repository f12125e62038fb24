/*
 * Matches nodes whose value for the configured attribute satisfies an operator against an expected
 * value. matches reads the attribute with an empty-string default, so a node lacking the attribute
 * is compared as "" rather than failing. The chosen Operator constant then compares, with the
 * node's value first and the configured value second.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="All nodes with specified attribute value", order=190)
public class HashAttributeValueSelection extends AttributeSelection {
	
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

	@Editable(order=30, description="Specify expected value here. In case of operator <em>matches_regular_expression</em>, "
			+ "this field expects a <a href=\"http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html\">"
			+ "Java regular expression pattern</a>.")
	@NotEmpty
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return getOperator().isSatisfied(node.getAttribute(getAttribute(), ""), getValue());
	}

	/**
	 * Each constant overrides isSatisfied, and all of them except equals_ignore_case are
	 * case-sensitive.
	 */
	public enum Operator {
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
				// With "" as the actual value, contains fails for any non-empty expected value.
				return actual.contains(expected);
			}
			
		}, 
		matches_regular_expression {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				// String.matches needs the whole value to match: "linux-x64" satisfies "linux.*"
				// but not "linux". An invalid pattern throws PatternSyntaxException.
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

}
