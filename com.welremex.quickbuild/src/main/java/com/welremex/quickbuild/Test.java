/*
 * Holds a single empty JUnit test method that runs and checks nothing.
 */
package com.welremex.quickbuild;

import java.io.IOException;

public class Test {

	@org.junit.Test
	public void test() throws IOException {
	}
}
