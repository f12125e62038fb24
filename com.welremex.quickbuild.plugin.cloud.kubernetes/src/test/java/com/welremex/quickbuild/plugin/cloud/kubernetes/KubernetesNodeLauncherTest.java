/*
 * Drives one agent pod through its whole life against a local KubernetesApiServer: launch with the
 * launch data, check it runs and logged that data under the temporary folder, then terminate.
 */
package com.welremex.quickbuild.plugin.cloud.kubernetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.kubernetes.KubernetesApiServer;

/** The launcher creates an agent pod carrying the launch data, sees it running, and deletes it. */
public class KubernetesNodeLauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void launchesAndTerminatesAnAgentPod() throws Exception {
		KubernetesApiServer cluster = new KubernetesApiServer(0);
		// The shell expands the launch-data variable, so the log shows what the pod received, and
		// the 30-second sleep keeps the pod running while isTerminated is first checked.
		cluster.setAgentCommand(Arrays.asList("sh", "-c", "echo agent got $" + KubernetesNodeCloud.LAUNCH_DATA_ENV 
				+ "; sleep 30"), folder.getRoot());
		cluster.start();
		try {
			KubernetesNodeLauncher launcher = new KubernetesNodeLauncher();
			launcher.setApiServerUrl(cluster.getUrl() + "/");
			launcher.setImage("agent:1");
			String pod = launcher.launchNode("server=x;token=y", true).getLaunchId();
			assertTrue(pod, pod.startsWith("quickbuild-agent-"));
			assertEquals("agent:1", cluster.getPods().get(0).getImage());
			assertFalse(launcher.isTerminated(pod));
			File log = new File(folder.getRoot(), pod + ".log");
			// Polls up to 50 times at 100 ms each, about 5 seconds, until the pod has written its
			// log.
			for (int i=0; i<50 && !(log.exists() && log.length() > 0); i++)
				Thread.sleep(100);
			assertEquals("agent got server=x;token=y", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
			launcher.terminateNode(pod);
			assertTrue(launcher.isTerminated(pod));
		} finally {
			// Stops the server even when an assertion fails.
			cluster.stop();
		}
	}
	
}
