/*
 * Accepts a node when the value of the chosen attribute passes a comparison against an expected
 * value. matches reads the node's attribute, using an empty string when the attribute is absent.
 * It then passes that value, together with the configured value, to the selected operator.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "Node with specified attribute value", order = 190)
public class HashAttributeValueFilter extends AttributeFilter {

	/**
	 * Each constant supplies its own comparison. The node's attribute value is the receiver and
	 * the configured expected value is the argument.
	 */
	public enum Operator {
		equals {
			public boolean isSatisfied(String actual, String expected) {
				return actual.equals(expected);
			}
		},
		equals_ignore_case {
			public boolean isSatisfied(String actual, String expected) {
				return actual.equalsIgnoreCase(expected);
			}
		},
		contains {
			public boolean isSatisfied(String actual, String expected) {
				return actual.contains(expected);
			}
		},
		/**
		 * Uses String.matches, so the pattern must cover the whole attribute value. For example,
		 * lin.* matches linux but lin alone does not.
		 */
		matches_regular_expression {
			public boolean isSatisfied(String actual, String expected) {
				return actual.matches(expected);
			}
		},
		begin_with {
			public boolean isSatisfied(String actual, String expected) {
				return actual.startsWith(expected);
			}
		},
		ends_with {
			public boolean isSatisfied(String actual, String expected) {
				return actual.endsWith(expected);
			}
		};

		public abstract boolean isSatisfied(String actual, String expected);
	};

	private static final long serialVersionUID = 1L;

	private Operator operator;

	private String value;

	@Editable(order = 20)
	@NotNull
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Editable(order = 30, description = "Specify expected value here. In case of operator "
			+ "<em>matches_regular_expression</em>, this field expects a <a href=\"http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html\">Java regular "
			+ "expression pattern</a>.")
	@NotEmpty
	@Scriptable
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean matches(Step step, GridNode node) {
		// A missing attribute compares as empty text rather than null. For example, an absent
		// os.arch with operator equals and value amd64 simply returns false.
		return getOperator().isSatisfied(
				node.getAttribute(getAttribute(), ""), getValue());
	}
}
