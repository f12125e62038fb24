/*
 * Holds one retention period in days for alerts, starting at 30. Validation requires at least one
 * day, so zero or negative values are rejected.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.Min;

public class AlertRetentionSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int perserveDays = 30;

	@Editable
	@Min(1)
	public int getPerserveDays() {
		return perserveDays;
	}

	public void setPerserveDays(int perserveDays) {
		this.perserveDays = perserveDays;
	}

}
