/*
 * Supplies no version at all: getNext always throws a QuickbuildException carrying the stored
 * message, which the no-argument constructor leaves null.
 */
package com.welremex.quickbuild.setting.configuration.version;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ErrorMessage;

public class FailsafeVersionManager extends VersionManager {

	private static final long serialVersionUID = 1L;

	private String errorMessage;

	public FailsafeVersionManager() {
	}
	
	public FailsafeVersionManager(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@Editable
	@ErrorMessage
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getNext() {
		// Every call fails the same way, so nothing is ever advanced or cached here.
		throw new QuickbuildException(errorMessage);
	}

}
