/*
 * Keeps a variable's value inside this provider rather than in the Variable. Both overrides that
 * take a Variable ignore it and delegate to the plain getter and setter, so the value travels with
 * the provider object.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Scriptable;

@Editable(name="Cleartext Value", order=100)
public class CleartextValueProvider extends ValueProvider {

	private static final long serialVersionUID = 1L;

	private String value;
	
	@Editable(order=100)
	@Multiline
	@Scriptable
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue(Variable var) {
		return getValue();
	}

	@Override
	public void setValue(Variable var, String value) {
		setValue(value);
	}

}
