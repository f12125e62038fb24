/*
 * Matches a node by comparing the value of one of its attributes against a configured value, using
 * a chosen operator. The attribute name lives in AttributeMatcher; this class adds the operator
 * and the expected value. matches reads the node's attribute, defaulting to an empty string, and
 * hands both strings to the operator's isSatisfied. Equality combines the base attribute check
 * with the operator and value.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="All nodes with specified attribute value", order=190)
public class HasAttributeValueMatcher extends AttributeMatcher {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant implements isSatisfied itself. actual is the node's attribute value and
	 * expected is the configured value, and every comparison is case-sensitive except
	 * equals_ignore_case.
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
				// String.matches needs the whole value to match: "linux-x64" fails for "linux" but
				// passes for "linux.*".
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
	
	private Operator operator;
	
	private String value;

	public HasAttributeValueMatcher() {
		
	}
	
	/**
	 * Leaves the attribute name unset; the three-argument constructor chains here and then sets
	 * it.
	 */
	public HasAttributeValueMatcher(Operator operator, String value) {
		this.operator = operator;
		this.value = value;
	}

	public HasAttributeValueMatcher(String attribute, Operator operator, String value) {
		this(operator, value);
		setAttribute(attribute);
	}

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
	public boolean matches(GridNode node) {
		// A node without the attribute is compared as "", so with operator contains and value "x"
		// it does not match.
		return getOperator().isSatisfied(node.getAttribute(getAttribute(), ""), getValue());
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof HasAttributeValueMatcher))
			return false;
		HasAttributeValueMatcher rhs = (HasAttributeValueMatcher) other;
		// super.equals requires the same runtime class and the same attribute name before the
		// operator and value are compared.
		return super.equals(rhs) 
				&& Objects.equal(operator, rhs.operator) 
				&& Objects.equal(value, rhs.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), operator, value);
	}
	
	@Override
	public String toString() {
		return "has attribute [" + getAttribute() + "] with value [" + getValue() + "]";
	}

	@Override
	public String getName() {
		return "HAS_ATTRIBUTE_VALUE";
	}

	@Override
	public String toHtml() {
		return "attribute <code>" + getAttribute() 
				+ "</code> with value <code>" + getValue() + "</code></b>";
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(getAttribute())
				&& !Strings.isNullOrEmpty(value);
	}
}
