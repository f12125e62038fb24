/*
 * Takes parameter values from user-entered text, splitting and trimming it with
 * StringUtils.splitAndTrim. It also validates that the text contains none of the characters in
 * Repetition.INVALID_PARAM_CHARS, attaching any error to the values property.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Comma or new line separated values", order=10)
public class SpecifiedValues implements ParamValues, Validatable {
	
	private static final long serialVersionUID = 1L;

	private String values;
	
	@Editable(description="Specify repeating params here. Different params need to be separated by comma or new line. "
							+ "Please note that character '" + Repetition.INVALID_PARAM_CHARS + "' can not be used here.")
	@NotEmpty
	@Scriptable
	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}
	
	@Override
	public List<String> get(Step step) {
		// Null text yields an empty list instead of being passed to the splitter.
		if (getValues() != null)
			return StringUtils.splitAndTrim(getValues());
		else
			return new ArrayList<String>();
	}
	
	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// The check runs only when values is among the properties being validated.
		if (properties.contains("values")) {
			// A single occurrence of any listed character fails; e.g. a=b fails because of '='.
			if (StringUtils.containsAny(getValues(), Repetition.INVALID_PARAM_CHARS))
				errorContext.setError("values", "Character \"" + Repetition.INVALID_PARAM_CHARS + "\" can not be contained in parameter values.");
		}
	}

}
