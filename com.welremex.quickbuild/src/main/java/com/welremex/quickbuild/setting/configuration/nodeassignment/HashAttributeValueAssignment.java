/*
 * Matches a node by comparing the value of a named attribute with an expected string using one of
 * six operators. Each enum constant carries its own comparison. matches reads the node's attribute
 * with an empty-string default, passes it as actual, and passes the configured value as expected.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="All nodes with specified attribute value", order=190)
public class HashAttributeValueAssignment extends AttributeAssignment {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant names are the labels chosen in the editor; each constant overrides isSatisfied.
	 */
	public static enum Operator {
		
		equals() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.equals(expected);
			}
			
		}, 
		
		equals_ignore_case() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.equalsIgnoreCase(expected);
			}
			
		},
		
		/**
		 * Substring test: actual "ubuntu-linux" contains expected "linux".
		 */
		contains() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.contains(expected);
			}
			
		}, 
		
		/**
		 * String.matches requires the pattern to cover the whole value: "linux-x86" satisfies
		 * "linux.*" but not "x86", which would need ".*x86".
		 */
		matches_regular_expression() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.matches(expected);
			}
			
		}, 
		
		/**
		 * Prefix test: "win-build-01" begins with "win".
		 */
		begin_with() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.startsWith(expected);
			}
			
		}, 
		
		ends_with() {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.endsWith(expected);
			}
			
		};
		
		public abstract boolean isSatisfied(String actual, String expected);
		
	}
	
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
	public boolean matches(GridNode node) {
		// A node lacking the attribute is compared as "", so contains, begin_with and ends_with
		// fail against any non-empty expected value, which NotEmpty requires; a regular expression
		// such as ".*" still matches "".
		return getOperator().isSatisfied(node.getAttribute(getAttribute(), ""), getValue());
	}

}
