package com.welremex.quickbuild.it;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Failsafe's listener: after each test class the shared server keeps only the configurations it started with, as the
 * community licence allows 16 configurations in all.
 */
public class CleanUp extends RunListener {

	@Override
	public void testSuiteFinished(Description description) throws Exception {
		TestServer.removeAddedConfigurations();
	}
	
}
