/*
 * Build cleanup strategy that stores how many builds to keep, as text with a default of 30,
 * validated as not empty and at least 0.
 */
package com.welremex.quickbuild.setting.configuration.buildcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@Editable(name="Reserve builds by count", order=300)
@ScriptApi
public class ReserveBuildsByCount implements BuildCleanupStrategy {

	private static final long serialVersionUID = 1L;
	
	private String reserveCount = "30";

	@Editable(description = "Specify how many builds to reserve. "
			+ "When number of builds exceed this number, elder builds will be deleted automatically. "
			+ "Use 0 to reserve all builds.")
	@Range(min=0)
	@NotEmpty
	@Scriptable
	public String getReserveCount() {
		return reserveCount;
	}

	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}

}
