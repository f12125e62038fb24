/*
 * Tests for the basis plugin's trigger step, for script execute conditions and for the
 * configuration export, import and sync steps, all run against the shared TestServer. Each test
 * builds step XML with a small helper, creates configurations from it, runs a build and checks the
 * build's status, its log or REST resources. Every test deletes what it created in a finally
 * block. Step names given to the helpers must match the child names listed in the composite master
 * step, because that list is what links the steps into one tree.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Basis plugin steps beyond the command and composite steps, and the core's configuration maintenance steps. */
public class BasisIT {

	/**
	 * Builds the XML of a TriggerBuildStep through BuilderIT.step. The server argument is inserted
	 * as given in front of configurationPath, so an empty string adds no server element and
	 * triggers on this server, while a server element sends the request through that server's REST
	 * API. Build variables stay empty, the build condition is ignored and the wait condition is
	 * AlwaysWait with waitForStart false; these are the same for every caller.
	 */
	private static String trigger(String name, String server, String path) {
		return BuilderIT.step("com.welremex.quickbuild.plugin.basis.TriggerBuildStep", "0.15.8", name, server
				+ "<configurationPath>" + path + "</configurationPath><variables/><respectBuildCondition>false"
				+ "</respectBuildCondition><waitCondition class=\"com.welremex.quickbuild.plugin.basis.waitcondition."
				+ "AlwaysWait\"/><waitForStart>false</waitForStart>");
	}
	
	/** Trigger Other Builds starts a build of another configuration, on this server and through a server's REST API. */
	@Test
	public void triggerStepBuildsAnotherConfiguration() throws Exception {
		TestServer server = TestServer.get();
		long local = server.createConfiguration("trigger-local", TestServer.commandStep("echo built"));
		long remote = server.createConfiguration("trigger-remote", TestServer.commandStep("echo built"));
		// The master sequential step runs local before remote. The remote trigger points back at
		// this same test server by its own URL and admin credentials, so both paths end on one
		// server.
		long configuration = server.createConfiguration("trigger-source", 
				TestServer.compositeStep("SequentialStep", "master", "local", "remote"),
				trigger("local", "", "root/trigger-local"),
				trigger("remote", "<server><url>" + server.url + "</url><userName>" + TestServer.ADMIN + "</userName><password>"
						+ TestServer.PASSWORD + "</password></server>", "root/trigger-remote"));
		try {
			// Requests are audited by the triggered configuration's setting, not the triggering one's.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null)
					.replace("<stepDOMs>", "<auditBuildRequest>false</auditBuildRequest><stepDOMs>"));
			// runBuild returns the build's id, which the status and log calls below use.
			long build = server.runBuild(configuration);
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			// The log is the assertion message, so a failed status shows the build output.
			assertEquals(log, "SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			// Each triggered configuration's latest build must have succeeded; the status is cut
			// from the returned XML between the status tags.
			for (long each: new long[]{local, remote})
				assertEquals("SUCCESSFUL", TestServer.between(server.rest("GET", "/latest_builds/" + each, null), 
						"<status>", "</status>"));
			String audits = server.rest("GET", "/audits?count=50", null);
			// The audit list must hold an entry for a path under root/trigger-local/ with the
			// submission text, even though the triggering configuration turned its own auditing
			// off.
			assertTrue(audits, audits.contains("root/trigger-local/") && audits.contains("Build request was submitted via"));
		} finally {
			// Deletes the triggering configuration first, then the two it triggered.
			for (long each: new long[]{configuration, local, remote})
				server.rest("DELETE", "/configurations/" + each, null);
		}
	}
	
	/** A waiting trigger whose request the other configuration ignores (its pre-queue script says no) does not wait. */
	@Test
	public void ignoredTriggerRequestIsNotWaitedFor() throws Exception {
		TestServer server = TestServer.get();
		long ignoring = server.createConfiguration("trigger-ignoring", TestServer.commandStep("echo built"));
		// Re-posting the fetched XML with a pre-queue script inserted before stepDOMs updates the
		// existing configuration; the groovy:false script makes it refuse incoming build requests.
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + ignoring, null)
				.replace("<stepDOMs>", "<preQueueScript>groovy:false</preQueueScript><stepDOMs>"));
		// Uses an empty server, so the trigger goes to this server directly.
		long configuration = server.createConfiguration("trigger-ignored", trigger("master", "", "root/trigger-ignoring"));
		try {
			long build = server.runBuild(configuration);
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			// Only the log text is checked; the build's status is not asserted.
			assertTrue(log, log.contains("Unable to trigger build"));
		} finally {
			for (long each: new long[]{configuration, ignoring})
				server.rest("DELETE", "/configurations/" + each, null);
		}
	}
	
	/**
	 * Takes command step XML and swaps its AllPreviousSiblingStepsSuccessful condition for a
	 * ScriptExecuteCondition holding the script. If commandStep's output does not contain exactly
	 * that element, replace changes nothing and the step keeps its default condition. The script
	 * sits inside XML, so a greater-than sign must be written as &gt;.
	 */
	private static String conditional(String name, String script) {
		return TestServer.commandStep(name, "echo ran-" + name).replace("<executeCondition class=\"com.welremex.quickbuild."
				+ "setting.step.executecondition.AllPreviousSiblingStepsSuccessful\"/>", "<executeCondition class=\"com."
				+ "welremex.quickbuild.setting.step.executecondition.ScriptExecuteCondition\"><script>" + script 
				+ "</script></executeCondition>");
	}
	
	/** The groovy:, mvel: and ognl: interpreters evaluate step execute conditions. */
	@Test
	public void scriptConditionsDecideWhichStepsRun() throws Exception {
		TestServer server = TestServer.get();
		// Children g, m and o use true comparisons in the three interpreters; n uses groovy:1 > 2,
		// which is false.
		long configuration = server.createConfiguration("conditions", 
				TestServer.compositeStep("SequentialStep", "master", "g", "m", "o", "n"), conditional("g", "groovy:2 &gt; 1"),
				conditional("m", "mvel:2 &gt; 1"), conditional("o", "ognl:2 &gt; 1"), conditional("n", "groovy:1 &gt; 2"));
		try {
			long build = server.runBuild(configuration);
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			// Steps g, m and o must have echoed their marker and n must not have, so each
			// interpreter's result decided whether its step ran.
			assertTrue(log, log.contains("ran-g") && log.contains("ran-m") && log.contains("ran-o") && !log.contains("ran-n"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	/**
	 * Prefixes the type with the core maintenance package and builds the step through
	 * BuilderIT.step.
	 */
	private static String maintenance(String type, String version, String name, String fields) {
		return BuilderIT.step("com.welremex.quickbuild.maintenance." + type, version, name, fields);
	}
	
	/** The Steps tab's Add new step menu offers the export and import steps. */
	@Test
	public void addStepMenuOffersExportAndImport() throws Exception {
		TestServer server = TestServer.get();
		// The steps page needs a signed-in web session, held in the cookie handler WebUiIT uses.
		WebUiIT.signIn(server);
		TestServer.Page steps = WebUiIT.open(server.url + "/setting/1/steps");
		// The Ajax URL is built from the page with an empty triggerPath, then the component path
		// of the add-new link is appended; the response is the menu's HTML.
		String menu = WebUiAjaxIT.ajax(steps, WebUiAjaxIT.ajaxUrl(steps, "triggerPath=") + "settingTab:panel:availableSteps:body:operations:addNew");
		assertTrue(menu, menu.contains(">Export Configurations<") && menu.contains(">Import Configurations<"));
	}
	
	/** Export then import of a configuration, and sync from a server over REST (this one), copy its settings. */
	@Test
	public void exportImportAndSyncCopyAConfiguration() throws Exception {
		TestServer server = TestServer.get();
		long source = server.createConfiguration("copy-source", TestServer.commandStep("echo from-source"));
		// An absolute path keeps the file's location independent of the server's working
		// directory. Export writes the file and import reads it.
		String exportFile = new File("target/copy-source.zip").getAbsolutePath();
		// The sequential order matters: import reads the zip that export wrote in the same build.
		// Sync then copies root/copy-source from this server over REST into root/copy-synced.
		long configuration = server.createConfiguration("copy-steps", 
				TestServer.compositeStep("SequentialStep", "master", "export", "import", "sync"),
				maintenance("ConfigurationExportStep", "0.15.0", "export", "<configurationPath>root/copy-source"
						+ "</configurationPath><recursive>false</recursive><exportFile>" + exportFile + "</exportFile>"),
				maintenance("ConfigurationImportStep", "0.15.1", "import", "<importFile>" + exportFile + "</importFile>"
						+ "<configurationPath>root/copy-imported</configurationPath><srcConfigurationId>" + source 
						+ "</srcConfigurationId><recursive>false</recursive><syncAdditions>true</syncAdditions>"
						+ "<syncDeletions>true</syncDeletions>"),
				maintenance("ConfigurationSyncStep", "0.15.0", "sync", "<serverUrl>" + server.url + "</serverUrl><userName>"
						+ TestServer.ADMIN + "</userName><password>" + TestServer.PASSWORD + "</password><srcConfigurationPath>"
						+ "root/copy-source</srcConfigurationPath><destConfigurationPath>root/copy-synced</destConfigurationPath>"));
		// These two configurations are created by the build rather than by createConfiguration, so
		// they are found and removed by path.
		String[] copies = {"root/copy-imported", "root/copy-synced"};
		try {
			long build = server.runBuild(configuration);
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			assertEquals(log, "SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			for (String each: copies) {
				// /ids?configuration_path resolves a path to its id, which then fetches the copy's
				// XML.
				String copy = server.rest("GET", "/configurations/" + server.rest("GET", "/ids?configuration_path=" + each, null)
						.trim(), null);
				assertTrue(copy, copy.contains("<command>echo from-source</command>"));
			}
		} finally {
			for (String each: copies) {
				// If the build failed before making a copy, the id lookup returns an empty body
				// and that delete is skipped.
				String id = server.rest("GET", "/ids?configuration_path=" + each, null).trim();
				if (!id.isEmpty())
					server.rest("DELETE", "/configurations/" + id, null);
			}
			server.rest("DELETE", "/configurations/" + configuration, null);
			server.rest("DELETE", "/configurations/" + source, null);
		}
	}
	
}
