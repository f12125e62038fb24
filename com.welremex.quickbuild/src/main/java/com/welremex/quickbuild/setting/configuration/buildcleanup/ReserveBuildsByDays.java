/*
 * Build cleanup strategy that stores how many days to keep builds, as text with a default of 30,
 * bounded below by 0.
 */
package com.welremex.quickbuild.setting.configuration.buildcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@Editable(name="Reserve builds by days", order=200)
public class ReserveBuildsByDays implements BuildCleanupStrategy {

	private static final long serialVersionUID = 1L;
	
	private String reserveDays = "30";

	@Editable(description = "Specify how many days builds should be kept. "
			+ "Builds elder than this number of days will be deleted automatically. "
			+ "Use 0 to reserve all builds.")
	@Range(min=0)
	@NotEmpty
	@Scriptable
	public String getReserveDays() {
		return reserveDays;
	}

	public void setReserveDays(String reserveDays) {
		this.reserveDays = reserveDays;
	}

}
