/*
 * Build cleanup strategy that holds just a preserve-condition script as text. Its getter is marked
 * as a script and must not be empty, and nothing in the class evaluates the script.
 */
package com.welremex.quickbuild.setting.configuration.buildcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Reserve builds by condition", order=500)
public class ReserveBuildsByCondition implements BuildCleanupStrategy {

	private static final long serialVersionUID = 1L;
	
	private String condition;
	
	@Editable(name="Preserve Condition", description="Specify condition script to evaluate. "
			+ "The build will be preserved if the script returns true. Current build being checked will"
			+ " be passed to the script as \"build\" object, and number of already preserved builds will "
			+ "be passed as \"preserved\".")
	@NotEmpty
	@Script
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

}
