package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The artifact plugin: the Publish Artifacts step copies the workspace files it matches into the build's artifacts. */
public class ArtifactIT {

	@Test
	public void publishedFilesAreServed() throws Exception {
		TestServer server = TestServer.get();
		String publish = "<com.welremex.quickbuild.plugin.artifact.ArtifactPublishStep version=\"0.15.3\"><name>publish</name>"
				+ TestServer.commandStep("").replaceAll("^.*?</name>|<environmentVariables/>.*$", "")
				+ "<srcPath>out</srcPath><filePatterns>**/*.txt</filePatterns><destPath>reports</destPath>"
				+ "</com.welremex.quickbuild.plugin.artifact.ArtifactPublishStep>";
		long configuration = server.createConfiguration("artifacts", 
				TestServer.compositeStep("SequentialStep", "master", "make", "publish"),
				TestServer.commandStep("make", "sh -c 'mkdir -p out/sub && echo one > out/a.txt && echo two > out/sub/b.txt'"),
				publish);
		try {
			long build = server.runBuild(configuration);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			assertEquals("one", server.call("GET", "/download/" + build + "/artifacts/reports/a.txt", null, null).trim());
			assertEquals("two", server.call("GET", "/download/" + build + "/artifacts/reports/sub/b.txt", null, null).trim());
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
}
