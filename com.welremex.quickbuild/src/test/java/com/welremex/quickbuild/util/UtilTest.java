/*
 * Runs real commands through Util's script API, so it needs sh, echo and true.
 */
package com.welremex.quickbuild.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.welremex.quickbuild.QuickbuildException;

/**
 * The script API runs commands: readOutput gives their output, execute their return code.
 */
public class UtilTest {

	private final Util util = new Util();

	@Test
	public void readOutputGivesTheCommandOutput() {
		// Expects the quotes removed by parsing and no trailing line break in the output.
		assertEquals("hello world", util.readOutput("echo \"hello world\""));
	}

	@Test(expected = QuickbuildException.class)
	public void readOutputFailsOnNonZeroReturnCode() {
		util.readOutput("sh -c \"exit 3\"");
	}

	@Test
	public void executeGivesTheReturnCodeUnchecked() {
		// execute hands back a non-zero code without throwing, where readOutput throws for the
		// same command.
		assertNotEquals(0, util.execute("sh -c \"exit 3\""));
		assertEquals(0, util.execute("true"));
	}

}
