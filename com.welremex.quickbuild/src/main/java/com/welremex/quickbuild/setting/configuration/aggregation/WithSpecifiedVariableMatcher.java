/*
 * Build matcher that accepts a build when its value for the configured variable name equals the
 * configured value.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Aggregate builds with specified variable", order=34)
public class WithSpecifiedVariableMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;
	
	private String varName;
	
	private String varValue;

	@Editable(name="Variable Name", description="Specify name of the variable.")
	@Scriptable
	@NotEmpty
	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	@Editable(name="Variable Value", description="Specify value of the variable.")
	@Scriptable
	@NotEmpty
	public String getVarValue() {
		return varValue;
	}

	public void setVarValue(String varValue) {
		this.varValue = varValue;
	}

	@Override
	public boolean matches(Configuration configuration, Build build) {
		// The configured value is the receiver of equals, so a null from the build gives false
		// rather than throwing. The comparison is exact and case-sensitive; for example, 1.2 does
		// not match "1.2 ".
		return getVarValue().equals(build.getVarValue(getVarName()));
	}

}
