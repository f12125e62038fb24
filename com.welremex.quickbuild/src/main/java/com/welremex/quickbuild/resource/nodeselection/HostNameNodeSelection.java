/*
 * Matches nodes by host name, applying one of four string operators to node.getHostName() and the
 * expected value. There is no equality operator, so an exact host name needs a regular expression
 * or a specific enough contains, begin_with or ends_with test.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Node with host name matching specified criteria", order=143)
public class HostNameNodeSelection implements NodeSelection {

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
		// The host name is the actual value and the configured value the expected one. All four
		// comparisons are case-sensitive.
		return getOperator().isSatisfied(node.getHostName(), getValue());
	}
	
	public enum Operator {
		contains {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				return actual.contains(expected);
			}
			
		}, 
		matches_regular_expression {

			@Override
			public boolean isSatisfied(String actual, String expected) {
				// The pattern must cover the whole host name: "build-07" satisfies "build-\d+" but
				// not "build".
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
