package com.welremex.quickbuild;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A name/value pair edited in lists, such as environment variables and build properties of steps,
 * variables passed to triggered configurations, or attributes of cloud profiles. The value may
 * hold expressions, which are interpolated when it is read through the script engine.
 */
@Editable
@ScriptApi("This class represents a name/value pair.")
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String value;
	
	public Property() {
	}
	
	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Editable(order=100)
	@NotEmpty
	@ScriptApi("Get name of the property.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=200)
	@Scriptable
	@ScriptApi("Get value of the property.")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
	
}
