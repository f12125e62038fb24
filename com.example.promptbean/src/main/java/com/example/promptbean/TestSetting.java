package com.example.promptbean;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

/**
 * Example prompt bean: the values a user is asked for when requesting a build.
 */
@Editable(name="Test Setting", description="Example prompt bean contributed by a plugin.")
public class TestSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private TestMode testMode;

	@Editable(order=100, name="Test Mode", description="Choose how to test.")
	public TestMode getTestMode() {
		return testMode;
	}

	public void setTestMode(TestMode testMode) {
		this.testMode = testMode;
	}
	
}
