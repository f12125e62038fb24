/*
 * Editable bean describing one column of the build request list. Validation requires a non-empty
 * name and condition and a non-null value provider, and the @Editable order values 100, 200 and
 * 300 place them in that sequence.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Script;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * An extra column in the list of build requests: shown under its name when the condition script
 * evaluates to true, with cell values taken from the value provider.
 */
@Editable
public class BuildRequestCustomColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String condition = "true";
	
	private ValueProvider valueProvider;

	@Editable(order=100, description="Specify name of the column.")
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=200, description="Specify a script returning a boolean value. The column is displayed only if "
			+ "it returns true.")
	@Script
	@Expressions({"always", "true", "never", "false"})
	@NotEmpty
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Editable(order=300, name="Column Value", description="Specify how to get value of this column for each build request.")
	@NotNull
	public ValueProvider getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
	}

}
