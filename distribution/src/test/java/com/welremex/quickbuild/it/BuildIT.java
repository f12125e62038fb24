/*
 * Integration tests for a build's basic path on the shared server: a single command step, a
 * sequential and parallel step tree with one failing leaf, and a prompted variable given a value
 * at request time. Each test creates its configuration, runs one build, reads the status and the
 * downloaded log, and deletes the configuration in a finally block.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The build path: a requested build runs its step tree on the server node, logs the output and ends with its result. */
public class BuildIT {

	@Test
	public void commandStepRunsAndLogs() throws Exception {
		TestServer server = TestServer.get();
		// The echoed text is unique to this test, so finding it in the log shows this step's
		// output reached the log.
		long configuration = server.createConfiguration("build-path", TestServer.commandStep("echo hello-from-build"));
		try {
			long build = server.runBuild(configuration);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("hello-from-build"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	@Test
	public void stepTreeRunsChildrenAndFailsWithAFailedChild() throws Exception {
		TestServer server = TestServer.get();
		// master runs both and then last in sequence; both runs a and b in parallel. Only last
		// fails, because its shell exits with code 2.
		long configuration = server.createConfiguration("step-tree", 
				TestServer.compositeStep("SequentialStep", "master", "both", "last"),
				TestServer.compositeStep("ParallelStep", "both", "a", "b"),
				TestServer.commandStep("a", "echo step-a"), TestServer.commandStep("b", "echo step-b"),
				TestServer.commandStep("last", "sh -c 'exit 2'"));
		try {
			long build = server.runBuild(configuration);
			// One failed leaf makes the whole build FAILED even though a and b succeeded.
			assertEquals("FAILED", server.rest("GET", "/builds/" + build + "/status", null).trim());
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			assertTrue(log, log.contains("step-a") && log.contains("step-b"));
			// The message names the failed step by its path from master, joined with >, and
			// carries the exit code 2.
			assertTrue(log, log.contains("Step 'master>last' is failed: Command failed (return code: 2)."));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	@Test
	public void promptedVariableReachesTheStep() throws Exception {
		TestServer server = TestServer.get();
		// The command reads variable who through the vars lookup when the step runs.
		long configuration = server.createConfiguration("prompted", TestServer.commandStep("echo hello-${vars.get(\"who\")}"));
		try {
			// Replaces the empty variables element with a variable who that has a text prompt and
			// the default value nobody, then posts the XML back to update this configuration.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace("<variables/>", 
					"<variables><com.welremex.quickbuild.variable.Variable><name>who</name><inheritable>true</inheritable>"
					+ "<promptSetting class=\"com.welremex.quickbuild.variable.PromptAsTextInput\"><displayName>Who</displayName>"
					+ "<order>100</order></promptSetting><valueProvider class=\"com.welremex.quickbuild.variable.CleartextValueProvider\">"
					+ "<value>nobody</value></valueProvider></com.welremex.quickbuild.variable.Variable></variables>"));
			// The value passed with the request replaces the default, so the log must say
			// hello-tester and not hello-nobody.
			long build = server.runBuild(configuration, "who", "tester");
			assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("hello-tester"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
}
