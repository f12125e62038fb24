/*
 * Fetches the agent package from the test server with curl, unpacks it under target/it-agent, sets
 * its port and starts it with server.sh console. It then polls REST until the agent is listed as
 * unauthorized, authorizes it, waits for it to become active, and runs a build pinned to it. After
 * stopping the agent, it waits for the inactive listing. The nested finally blocks remove the
 * configuration and stop the agent even when an assertion fails.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * A build agent unpacked from the server's buildagent.zip (which points it at the server) connects, is authorized
 * through REST, runs a step that names it and shows inactive once stopped.
 */
public class AgentIT {

	/**
	 * Two below the it.port system property, so 8897 when the property is unset.
	 */
	private static final int PORT = Integer.getInteger("it.port", 8899) - 2;
	
	@Test
	public void stepRunsOnAgent() throws Exception {
		TestServer server = TestServer.get();
		File target = new File("target").getAbsoluteFile();
		File agentDir = new File(target, "it-agent/buildagent");
		run(target, "rm", "-rf", "it-agent", "buildagent.zip");
		run(target, "curl", "-sfu", TestServer.ADMIN + ":" + TestServer.PASSWORD, "-o", "buildagent.zip", server.url + "/download/buildagent.zip");
		run(target, "unzip", "-q", "buildagent.zip", "-d", "it-agent");
		// The leading line break keeps the new port entry off the file's last existing line.
		Files.write(new File(agentDir, "conf/node.properties").toPath(), ("\nport=" + PORT + "\n").getBytes(StandardCharsets.UTF_8), 
				StandardOpenOption.APPEND);
		Process agent = new ProcessBuilder("sh", "server.sh", "console").directory(new File(agentDir, "bin"))
				.redirectErrorStream(true).redirectOutput(new File(agentDir, "logs/console.log")).start();
		try {
			waitFor(server, "/buildagents/unauthorized", "<port>" + PORT + "</port>");
			server.rest("GET", "/tokens/authorize?ip=127.0.0.1&port=" + PORT, null);
			String active = waitFor(server, "/buildagents/active", "<port>" + PORT + "</port>");
			// The agent's address is the host name from the active listing joined with the port,
			// and both the matcher and the build record use it.
			String address = TestServer.between(active, "<hostName>", "</hostName>") + ":" + PORT;
			
			// Swaps the command step's node matcher for one that matches only this agent's
			// address.
			long id = server.createConfiguration("on-agent", TestServer.commandStep("echo from-agent").replaceFirst(
					"<nodeMatcher class=\"[^\"]+\"/>", "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher."
					+ "BuildAgentMatcher\"><address>" + address + "</address></nodeMatcher>"));
			try {
				long build = server.runBuild(id);
				assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
				assertTrue(server.rest("GET", "/builds/" + build, null).contains("<nodeAddress>" + address + "</nodeAddress>"));
				assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("from-agent"));
			} finally {
				server.rest("DELETE", "/configurations/" + id, null);
			}
		} finally {
			agent.destroy();
			agent.waitFor();
		}
		waitFor(server, "/buildagents/inactive", "<port>" + PORT + "</port>");
	}
	
	private static String waitFor(TestServer server, String path, String text) throws Exception {
		// 360 polls 500 ms apart give up after about three minutes.
		for (int i=0; i<360; i++) {
			String answer = server.rest("GET", path, null);
			if (answer.contains(text))
				return answer;
			Thread.sleep(500);
		}
		throw new IllegalStateException(path + " never held " + text);
	}
	
	private static void run(File dir, String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}
	
}
