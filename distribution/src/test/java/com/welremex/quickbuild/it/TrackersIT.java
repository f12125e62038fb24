package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import bugzilla.standin.BugzillaServer;
import redmine.standin.RedmineServer;
import trac.standin.TracServer;

/**
 * Each tracker against its stand-in server: a build whose commits name two issue keys and an unknown one
 * stores both issues with their summaries (the unknown one is left out and the build succeeds); Trac's
 * "fix" commit command and the Bugzilla and Redmine create-issue steps change the stand-in's data.
 */
public class TrackersIT {

	private static final String STEP_COMMON = "<inheritable>true</inheritable><enabled>true</enabled>"
			+ "<executeCondition class=\"com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful\"/>"
			+ "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher\"/>"
			+ "<nodePreference class=\"com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode\"/>"
			+ "<timeout>0</timeout><disconnectTolerance>0</disconnectTolerance><showLinksInLog>false</showLinksInLog>"
			+ "<preExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<postExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/><repetitions/>";

	private final TestServer server;

	private final File repo;

	public TrackersIT() throws Exception {
		server = TestServer.get();
		repo = Files.createTempDirectory("tracker-repo").toFile();
		git("init", "-q", "-b", "master");
		git("config", "user.email", "dev@localhost");
		git("config", "user.name", "dev");
	}

	private void git(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(repo).inheritIO().start().waitFor());
	}

	private void commit(String message) throws Exception {
		Files.write(new File(repo, "a.txt").toPath(), message.getBytes("UTF-8"));
		git("add", "a.txt");
		git("commit", "-q", "-m", message);
	}

	private static String step(String className, String version, String name, String fields) {
		return "<entry><string>" + name + "</string><" + className + " version=\"" + version + "\"><name>" + name + "</name>"
				+ STEP_COMMON + fields + "</" + className + "></entry>";
	}

	/** A child of root checking out the repository, then running the given step, with the tracker setting. */
	private long configure(String name, String pluginId, String setting, String step) throws Exception {
		long id = Long.parseLong(server.rest("GET", "/configurations/1/copy?parent_id=1&name=" + name, null).trim());
		String xml = server.rest("GET", "/configurations/" + id, null);
		xml = xml.replace("<childStepNames/>", "<childStepNames><string>checkout</string><string>tracker</string></childStepNames>");
		xml = xml.replace("</stepDOMs>", step("com.welremex.quickbuild.repositorysupport.CheckoutStep", "0.15.0.1", "checkout",
				"<repositoryName>repo</repositoryName>") + step + "</stepDOMs>");
		xml = xml.replace("<repositoryDOMs/>", "<repositoryDOMs><entry><string>repo</string>"
				+ "<com.welremex.quickbuild.plugin.scm.git.GitRepository version=\"0.4.0.1\"><name>repo</name><inheritable>true</inheritable>"
				+ "<quietPeriod>0</quietPeriod><userMapping class=\"com.welremex.quickbuild.setting.repository.usermapping.SameNameMapping\"/>"
				+ "<fetchUrl>" + repo.getPath() + "</fetchUrl><branch>master</branch><userSchema>Author Name</userSchema>"
				+ "<enableSubmodule>false</enableSubmodule></com.welremex.quickbuild.plugin.scm.git.GitRepository></entry></repositoryDOMs>");
		xml = xml.replace("<pluginSettingDOMs/>", "<pluginSettingDOMs><entry><string>" + pluginId + "</string>" + setting
				+ "</entry></pluginSettingDOMs>");
		server.rest("POST", "/configurations", xml);
		return id;
	}

	/** Runs a build and gives its status. */
	private String build(long configurationId) throws Exception {
		return TestServer.between(server.rest("GET", "/builds/" + server.runBuild(configurationId), null), "<status>", "</status>");
	}

	private static String setting(String className, String url, String extra) {
		return "<" + className + " version=\"0.0\"><host>" + url + "</host><user>robin</user><password>secret</password>"
				+ extra + "</" + className + ">";
	}

	@Test
	public void tracTicketsAreLinkedAndFixCommandClosesOne() throws Exception {
		TracServer trac = new TracServer(0);
		trac.addUser("robin", "secret");
		trac.start();
		try {
			trac.addTicket("Crash on start", "ann", "defect", "major", null);
			trac.addTicket("Typo in menu", "bob", "defect", "minor", null);
			long id = configure("trac", "com.welremex.quickbuild.plugin.tracker.trac",
					setting("com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting", trac.getUrl(),
							"<issuePattern>(?&lt;!\\:)(?:#|ticket:)\\d+</issuePattern>"),
					step("com.welremex.quickbuild.plugin.tracker.trac.step.UpdateIssueStep", "0.15.0.0.1", "tracker", "<wrappers>"
							+ "<com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper><updater class="
							+ "\"com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.TracCommandUpdater\"><commandDefs>"
							+ "<com.welremex.quickbuild.plugin.tracker.trac.setting.TracCommandDef><commandName>fix</commandName>"
							+ "<attributesText>status=closed\nresolution=fixed</attributesText>"
							+ "</com.welremex.quickbuild.plugin.tracker.trac.setting.TracCommandDef></commandDefs></updater>"
							+ "</com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper></wrappers>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			commit("Start cleanly, see #1 and ticket:2; also #99");
			commit("fix #2 --comment closed by build");
			assertEquals("SUCCESSFUL", build(id));
			String issues = server.rest("GET", "/trac/issues/root/trac", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && issues.contains("summary=\"Typo in menu\""));
			assertFalse(issues, issues.contains("issueKey=\"99\""));
			assertEquals("closed", trac.getTicket(2).get("status"));
			assertEquals("[closed by build]", trac.getTicket(2).get("comments").toString());
			assertEquals("new", trac.getTicket(1).get("status"));
		} finally {
			trac.stop();
		}
	}

	@Test
	public void bugzillaBugsAreStoredAndCreateStepFilesOne() throws Exception {
		BugzillaServer bugzilla = new BugzillaServer(0);
		bugzilla.addUser("robin", "secret");
		bugzilla.start();
		try {
			bugzilla.addBug("Crash on start", "ann", "P1", "critical");
			bugzilla.addBug("Typo in menu", "bob", "P3", "minor");
			long id = configure("bugzilla", "com.welremex.quickbuild.plugin.tracker.bugzilla",
					setting("com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting", bugzilla.getUrl(),
							"<issuePattern>(?&lt;!\\:)(?:#|bug:)\\d+</issuePattern>"),
					step("com.welremex.quickbuild.plugin.tracker.bugzilla.step.CreateIssueStep", "0.15.0.0", "tracker",
							"<product>Web</product><component>UI</component><summary>Build done</summary>"
							+ "<opsys>Linux</opsys><hardware>PC</hardware><severity>normal</severity><priority>P2</priority>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			commit("Start cleanly, see #1 and bug:2; also #99");
			assertEquals("SUCCESSFUL", build(id));
			String issues = server.rest("GET", "/bugzilla/issues/root/bugzilla", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && issues.contains("summary=\"Typo in menu\""));
			assertFalse(issues, issues.contains("issueKey=\"99\""));
			assertEquals("Build done", bugzilla.getBug(4).get("summary"));
		} finally {
			bugzilla.stop();
		}
	}

	@Test
	public void redmineIssuesAreStoredAndCreateStepFilesOne() throws Exception {
		RedmineServer redmine = new RedmineServer(0);
		redmine.addUser("robin", "secret");
		redmine.addProject("web");
		redmine.start();
		try {
			redmine.addIssue("web", "Crash on start", "Bug", "robin");
			redmine.addIssue("web", "Typo in menu", "Bug", "robin");
			long id = configure("redmine", "com.welremex.quickbuild.plugin.tracker.redmine",
					setting("com.welremex.quickbuild.plugin.tracker.redmine.RedmineSetting", redmine.getUrl(),
							"<issuePattern>(?&lt;!\\:)(?:#|bug:)\\d+</issuePattern><associatedProject>web</associatedProject>"),
					step("com.welremex.quickbuild.plugin.tracker.redmine.CreateIssueStep", "0.15.0.0", "tracker",
							"<issueSummary>Build done</issueSummary><issuePriority>High</issuePriority>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			commit("Start cleanly, see #1 and bug:2; also #99");
			assertEquals("SUCCESSFUL", build(id));
			String issues = server.rest("GET", "/redmine/issues/root/redmine", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && issues.contains("summary=\"Typo in menu\""));
			assertFalse(issues, issues.contains("issueKey=\"99\""));
			assertTrue(redmine.getIssue(4).contains("<subject>Build done</subject>"));
		} finally {
			redmine.stop();
		}
	}
}
