/*
 * Two end-to-end tests against the shared TestServer over REST and HTTP. The first publishes files
 * from a command step, checks the download path and a dashboard gadget's link, then runs a second
 * build and a build that triggers the artifact cleanup. It expects only the first build's
 * artifacts to be gone. The second points the external artifact setting at a per-build-version
 * folder under the install directory and fetches it as a zip. Each test deletes what it created in
 * finally.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * The artifact plugin: the Publish Artifacts step copies the workspace files it matches into the build's artifacts, which
 * the download path serves and the Published Artifacts gadget lists; its cleanup task removes them from builds older
 * than the configuration keeps. A build's external artifact folder, named by the configuration's External Artifact
 * setting, is served by the batch download.
 */
public class ArtifactIT {

	@Test
	public void publishedFilesAreServed() throws Exception {
		TestServer server = TestServer.get();
		// Matches every .txt file under out, and the download paths below show subfolders kept, as
		// in sub/b.txt.
		String publish = BuilderIT.step("com.welremex.quickbuild.plugin.artifact.ArtifactPublishStep", "0.15.3", "publish",
				"<srcPath>out</srcPath><filePatterns>**/*.txt</filePatterns>");
		long configuration = server.createConfiguration("artifacts", 
				TestServer.compositeStep("SequentialStep", "master", "make", "publish"),
				TestServer.commandStep("make", "sh -c 'mkdir -p out/sub && echo one > out/a.txt && echo two > out/sub/b.txt'"),
				publish);
		// the cleanup keeps the artifacts of the latest build only; a script step runs the plugin's cleanup task
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace("<stepDOMs>",
				"<artifactCleanupStrategy class=\"com.welremex.quickbuild.setting.configuration.artifactcleanup."
				+ "ReserveArtifactsByBuilds\"><cleanupBuildLog>false</cleanupBuildLog><builds>1</builds><cleanupPatterns>**"
				+ "</cleanupPatterns></artifactCleanupStrategy><stepDOMs>"));
		// The groovy script looks up the MaintenanceTask extensions and executes the one whose
		// class name ends in .ArtifactCleanupTask, so cleanup happens exactly when this build
		// runs.
		long cleanup = server.createConfiguration("artifact-cleanup", BuilderIT.step("com.welremex.quickbuild.plugin.basis."
				+ "ScriptStep", "0.15.1", "master", "<script>groovy:\nfor (task in com.welremex.quickbuild.pluginsupport."
				+ "PluginManager.instance.getExtensions(com.welremex.quickbuild.extensionpoint.MaintenanceTask))\n  if (task."
				+ "getClass().getName().endsWith(\".ArtifactCleanupTask\")) task.execute()</script>"));
		// Zero marks that no dashboard was created, so finally skips deleting one.
		long dashboard = 0;
		try {
			long build = server.runBuild(configuration);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			assertEquals("one", server.call("GET", "/download/" + build + "/artifacts/a.txt", null, null).trim());
			assertEquals("two", server.call("GET", "/download/" + build + "/artifacts/sub/b.txt", null, null).trim());
			
			
			// the Published Artifacts gadget of a dashboard lists them and its link serves the file
			WebUiIT.signIn(server);
			// The one gadget targets the latest finished build of root/artifacts. The POST answers
			// with the new dashboard id.
			dashboard = Long.parseLong(server.rest("POST", "/dashboards", "<com.welremex.quickbuild.model.Dashboard><user>1</user>"
					+ "<name>artifacts</name><primary>false</primary><columns><com.welremex.quickbuild.web.page.dashboard."
					+ "LayoutColumn><width>100</width><gadgetDOMs><com.welremex.quickbuild.plugin.artifact.ArtifactGadget "
					+ "version=\"0.0.0.0\"><title>Published Artifacts</title><configurationPath>root/artifacts</configurationPath>"
					+ "<buildLocator class=\"com.welremex.quickbuild.extensionpoint.support.BuildBasedGadget$LatestFinished"
					+ "BuildLocator\"/></com.welremex.quickbuild.plugin.artifact.ArtifactGadget></gadgetDOMs></com.welremex."
					+ "quickbuild.web.page.dashboard.LayoutColumn></columns><groupShares/><userShares/>"
					+ "</com.welremex.quickbuild.model.Dashboard>").trim());
			Page page = Page.open(server.url + "/dashboard/" + dashboard);
			// Only the HTML from the gadget title onward is searched, so links elsewhere on the
			// page are ignored.
			String gadget = page.html.substring(page.html.indexOf("Published Artifacts"));
			// Captures the href of the link whose text is a.txt, allowing tags between the anchor
			// and the text.
			Matcher link = Pattern.compile("href=\"([^\"]+)\">\\s*(<[^>]+>\\s*)*a\\.txt<").matcher(gadget);
			assertTrue(gadget, link.find() && gadget.contains("<span>sub/</span>"));
			// The href is HTML-escaped and relative, so &amp; is unescaped and the href is
			// resolved against the page URL.
			assertEquals("one", Page.open(new URL(new URL(page.url), link.group(1).replace("&amp;", "&")).toString()).html.trim());
			
			// With one build kept, the second build leaves the first one to the cleanup that runs
			// next.
			long next = server.runBuild(configuration);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + server.runBuild(cleanup) + "/status", null).trim());
			assertEquals("one", server.call("GET", "/download/" + next + "/artifacts/a.txt", null, null).trim());
			try {
				// Any IOException counts as the expected refusal for the cleaned build.
				server.call("GET", "/download/" + build + "/artifacts/a.txt", null, null);
				fail("artifact of the old build is still served");
			} catch (IOException e) {
			}
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
			server.rest("DELETE", "/configurations/" + cleanup, null);
			if (dashboard != 0)
				server.rest("DELETE", "/dashboards/" + dashboard, null);
		}
	}
	
	@Test
	public void externalArtifactsAreBatchDownloaded() throws Exception {
		TestServer server = TestServer.get();
		// ${build.version} stays literal in this Java string for the server to expand, so the
		// command and the setting name the same per-build folder.
		String dir = new File(server.installDir, "external").getAbsolutePath() + "/${build.version}";
		long configuration = server.createConfiguration("external-artifacts", TestServer.commandStep("sh -c 'mkdir -p " 
				+ dir + "/bin && echo external one > " + dir + "/bin/e.txt'"));
		String setting = "com.welremex.quickbuild.plugin.artifact.ExternalArtifactSetting";
		// Replacing the fetched XML's empty pluginSettingDOMs element adds the artifact plugin's
		// setting.
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace(
				"<pluginSettingDOMs/>", "<pluginSettingDOMs><entry><string>com.welremex.quickbuild.plugin.artifact</string><"
				+ setting + " version=\"0.0\"><externalDirectory>" + dir + "</externalDirectory></" + setting 
				+ "></entry></pluginSettingDOMs>"));
		try {
			long build = server.runBuild(configuration);
			// The zip is read as text: it must start with PK and contain the file name and its
			// content.
			String zip = server.call("GET", "/batch_download?build_id=" + build 
					+ "&src_path=bin&file_patterns=**&use_external_artifacts=true", null, null);
			assertTrue(zip, zip.startsWith("PK") && zip.contains("e.txt") && zip.contains("external one"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
}
