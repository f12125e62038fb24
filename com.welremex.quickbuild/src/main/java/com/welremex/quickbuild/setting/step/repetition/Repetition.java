/*
 * Pairs a parameter name with a source of values to iterate it over. The source starts as a
 * SpecifiedValues instance, so it is non-null unless set to null.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Name;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class Repetition implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * SpecifiedValues rejects values containing any of these characters and names them in its
	 * description and error message.
	 */
	public static final String INVALID_PARAM_CHARS = ">?&=#";
	
	private String paramName;
	
	/**
	 * A fresh SpecifiedValues has null values, so its get returns an empty list until values are
	 * set.
	 */
	private ParamValues paramValues = new SpecifiedValues();
	
	@Editable(name="Parameter Name", order=10, description="Specify name of the parameter.")
	@Name
	@NotEmpty
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	@Editable(name="Parameter Values", order=20, description="Specify values to iterate parameter over. Note that "
			+ "scripts defined inside this field will be evaluated at the time when parent step of the defining step "
			+ "starts to execute.")
	@NotNull
	public ParamValues getParamValues() {
		return paramValues;
	}

	public void setParamValues(ParamValues paramValues) {
		this.paramValues = paramValues;
	}

}
