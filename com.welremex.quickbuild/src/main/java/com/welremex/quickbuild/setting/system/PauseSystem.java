package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

/**
* System setting holding an optional reason to pause the system.
*/
public class PauseSystem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries no validation annotation, so null and empty are both accepted.
	 */
	private String reason;
	
	/**
	 * Display name of the user who paused the system. Not editable: it is recorded by the pause
	 * action itself.
	 */
	private String user;

	@Editable(description="Optionally specify reason to pause system.")
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
