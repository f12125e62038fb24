/*
 * Integration test of a Kubernetes cloud profile against a local KubernetesApiServer. It downloads
 * and unpacks the server's build agent, sets the agent's port, and has each created pod run that
 * agent on this host. It then creates a profile and a configuration whose step matches only nodes
 * with the profile's attribute, runs a build on a launched node, and checks the pods the API
 * server saw. The profile's id is kept in a variable until it is deleted, so the finally block
 * removes it only when the test did not.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

import standin.kubernetes.KubernetesApiServer;

/**
 * A Kubernetes cloud profile's test launch creates a pod in the stand-in API server, whose agent (the server's
 * buildagent.zip, given the pod's launch data) connects; the server then records its characteristics and deletes the pod.
 */
public class KubernetesIT {

	@Test
	public void testLaunchedPodConnectsAndIsDeleted() throws Exception {
		TestServer server = TestServer.get();
		// Absolute, so the paths put into the agent command do not depend on the working directory
		// of the process that runs it.
		File target = new File("target").getAbsoluteFile();
		File agentDir = new File(target, "k8s-agent/buildagent");
		// Removes the files of an earlier run so unzip starts from an empty directory.
		run(target, "rm", "-rf", "k8s-agent", "k8s-agent.zip");
		// -f makes curl exit non-zero on an HTTP error, which run turns into a failed assertion.
		run(target, "curl", "-sfu", TestServer.ADMIN + ":" + TestServer.PASSWORD, "-o", "k8s-agent.zip", server.url + "/download/buildagent.zip");
		run(target, "unzip", "-q", "k8s-agent.zip", "-d", "k8s-agent");
		// The agent port is three below it.port, so with the default 8899 the agent listens on
		// 8896.
		int port = Integer.getInteger("it.port", 8899) - 3;
		// The leading newline keeps the appended port on a line of its own even if the file lacks
		// a final newline.
		Files.write(new File(agentDir, "conf/node.properties").toPath(), ("\nport=" + port + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		KubernetesApiServer kubernetes = new KubernetesApiServer(0);
		// the pods share this host: a pod's agent waits until the one of a deleted pod has let go of the port
		kubernetes.setAgentCommand(Arrays.asList("bash", "-c", "while (exec 3<>/dev/tcp/127.0.0.1/" + port + ") 2>/dev/null; "
				+ "do sleep 1; done; exec sh " + new File(agentDir, "bin/server.sh").getPath() + " console"), 
				new File(agentDir, "logs"));
		kubernetes.start();
		String id = null;
		try {
			String launcher = "com.welremex.quickbuild.plugin.cloud.kubernetes.KubernetesNodeLauncher";
			// The profile sets the API URL, namespace ci, an image name, a 30 idle time, at most
			// one node, a 60 retry period and the attribute k8s=yes; the response body, trimmed,
			// is the new profile's id.
			id = server.rest("POST", "/cloud_profiles", "<com.welremex.quickbuild.model.CloudProfile><name>k8s</name>"
					+ "<nodeLauncherDOM><" + launcher + " version=\"0.0\"><apiServerUrl>" + kubernetes.getUrl() + "</apiServerUrl>"
					+ "<namespace>ci</namespace><image>agent:1</image></" + launcher + "></nodeLauncherDOM><idleTimeToTerminate>30"
					+ "</idleTimeToTerminate><maxNodesToLaunch>1</maxNodesToLaunch><retryPeriod>60</retryPeriod><profileAttributes><com.welremex.quickbuild.Property><name>k8s</name><value>yes</value>"
					+ "</com.welremex.quickbuild.Property></profileAttributes>"
					+ "</com.welremex.quickbuild.model.CloudProfile>").trim();
			// Replaces whatever node matcher commandStep produced with HasAttributeMatcher on k8s,
			// so the step can only run on a node carrying the profile's attribute.
			long configuration = server.createConfiguration("on-pod", TestServer.commandStep("echo on-pod").replaceFirst(
					"<nodeMatcher class=\"[^\"]+\"/>", "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher."
					+ "HasAttributeMatcher\"><attribute>k8s</attribute></nodeMatcher>"));
			try {
				long build = server.runBuild(configuration);
				assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
				assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("on-pod"));
			} finally {
				server.rest("DELETE", "/configurations/" + configuration, null);
			}
			// The profile's XML must now include recorded node characteristics.
			assertTrue(server.rest("GET", "/cloud_profiles/" + id, null).contains("<nodeCharacteristics>"));
			// The API server must have seen exactly two pod creations, the second in namespace ci.
			assertEquals(2, kubernetes.getCreatedPods().size());
			assertEquals("ci", kubernetes.getCreatedPods().get(1).getNamespace());
			server.rest("DELETE", "/cloud_profiles/" + id, null);
			// Cleared so the finally block does not delete the profile a second time.
			id = null;
			// No pods may remain once the profile is deleted.
			assertTrue(kubernetes.getPods().isEmpty());
		} finally {
			if (id != null)
				server.rest("DELETE", "/cloud_profiles/" + id, null);
			kubernetes.stop();
		}
	}

	/**
	 * inheritIO sends the tool's output to the test's console; the assertion requires exit code 0.
	 */
	private static void run(File dir, String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}
}
