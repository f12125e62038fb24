/*
 * Runs builds on the shared server against tracker servers that each test builds, fills and stops
 * itself. The tests then check both the issues the server stored and the data the tracker holds
 * afterwards. configure() copies the root configuration into a child whose steps check out a
 * per-test git repository and then run tracker steps; the tracker setting points at the test's
 * server. commit() and build() then drive it, and each test stops its tracker in finally, so a
 * failed assertion does not leave it running.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.swift.common.soap.jira.InMemoryJiraSoapService;
import com.collabnet.ce.soap50.webservices.InMemoryTeamForge;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapRow;
import com.welremex.quickbuild.it.TestServer.Page;
import com.collabnet.ce.soap50.webservices.frs.FrsFileSoapDO;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteProject;
import org.swift.common.soap.jira.RemoteVersion;

import bugzilla.standin.BugzillaServer;
import jira.standin.JiraServer;
import teamforge.standin.TeamForgeServer;
import redmine.standin.RedmineServer;
import trac.standin.TracServer;

/**
 * Each tracker against its stand-in server: a build whose commits name two issue keys and an unknown one
 * stores both issues with their summaries (the unknown one is left out and the build succeeds); Trac's
 * "fix" commit command and the Bugzilla and Redmine create-issue steps change the stand-in's data; JIRA's "fix"
 * resolves an issue, Release Version makes it the fix version and Release Notes lists it; TeamForge's "fix"
 * updates an artifact and Create Release uploads a workspace file.
 */
public class TrackersIT {

	/**
	 * Settings shared by every step element that step() builds; unlike TestServer's step settings,
	 * these also mark the step inheritable.
	 */
	private static final String STEP_COMMON = "<inheritable>true</inheritable><enabled>true</enabled>"
			+ "<executeCondition class=\"com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful\"/>"
			+ "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher\"/>"
			+ "<nodePreference class=\"com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode\"/>"
			+ "<timeout>0</timeout><disconnectTolerance>0</disconnectTolerance><showLinksInLog>false</showLinksInLog>"
			+ "<preExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<postExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/><repetitions/>";

	private final TestServer server;

	/**
	 * A git repository in a fresh temporary directory. JUnit creates a new instance for each test
	 * method, so each test commits to its own repository, which the configuration fetches by path.
	 */
	private final File repo;

	public TrackersIT() throws Exception {
		server = TestServer.get();
		repo = Files.createTempDirectory("tracker-repo").toFile();
		// -b master matches the branch the repository setting in configure() fetches. The author
		// name dev matters for the JIRA accept test, where SameNameMapping on the Author Name
		// finds the server user named dev.
		git("init", "-q", "-b", "master");
		git("config", "user.email", "dev@localhost");
		git("config", "user.name", "dev");
	}

	/**
	 * Runs git in the repository with inherited output and fails the test on a non-zero exit.
	 */
	private void git(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(repo).inheritIO().start().waitFor());
	}

	/**
	 * Overwrites a.txt with the message itself, so every commit changes the file and a.txt always
	 * holds the last commit message. The TeamForge tests read that text back from uploads, and the
	 * JIRA check step greps it.
	 */
	private void commit(String message) throws Exception {
		Files.write(new File(repo, "a.txt").toPath(), message.getBytes("UTF-8"));
		git("add", "a.txt");
		git("commit", "-q", "-m", message);
	}

	/**
	 * Wraps a step element in the map entry stepDOMs uses, keyed by the same text as the step's
	 * name element; fields follow the common settings.
	 */
	private static String step(String className, String version, String name, String fields) {
		return "<entry><string>" + name + "</string><" + className + " version=\"" + version + "\"><name>" + name + "</name>"
				+ STEP_COMMON + fields + "</" + className + "></entry>";
	}

	/** A child of root checking out the repository, then running the given steps, with the tracker setting. */
	private long configure(String name, String pluginId, String setting, String... steps) throws Exception {
		// Copies the root configuration as a child with the given name, then reads back the copy's
		// XML, which is edited by string replacement and posted back.
		long id = Long.parseLong(server.rest("GET", "/configurations/1/copy?parent_id=1&name=" + name, null).trim());
		String xml = server.rest("GET", "/configurations/" + id, null);
		// checkout comes first among the child step names, so the repository is checked out before
		// the given steps run; each given step's name is taken from its first name element.
		StringBuilder names = new StringBuilder("<string>checkout</string>");
		for (String each: steps)
			names.append("<string>" + TestServer.between(each, "<name>", "</name>") + "</string>");
		// The master step's empty child list is filled with those names, and the new entries,
		// checkout first, go just before the closing stepDOMs tag.
		xml = xml.replace("<childStepNames/>", "<childStepNames>" + names + "</childStepNames>");
		xml = xml.replace("</stepDOMs>", step("com.welremex.quickbuild.repositorysupport.CheckoutStep", "0.15.0.1", "checkout",
				"<repositoryName>repo</repositoryName>") + String.join("", steps) + "</stepDOMs>");
		// The repository named repo is the one checkout refers to. It fetches the temporary
		// repository's master branch by path, with quiet period 0 and users matched by author
		// name.
		xml = xml.replace("<repositoryDOMs/>", "<repositoryDOMs><entry><string>repo</string>"
				+ "<com.welremex.quickbuild.plugin.scm.git.GitRepository version=\"0.4.0.1\"><name>repo</name><inheritable>true</inheritable>"
				+ "<quietPeriod>0</quietPeriod><userMapping class=\"com.welremex.quickbuild.setting.repository.usermapping.SameNameMapping\"/>"
				+ "<fetchUrl>" + repo.getPath() + "</fetchUrl><branch>master</branch><userSchema>Author Name</userSchema>"
				+ "<enableSubmodule>false</enableSubmodule></com.welremex.quickbuild.plugin.scm.git.GitRepository></entry></repositoryDOMs>");
		// The tracker setting is stored under the plugin id as its key in the configuration's
		// plugin settings.
		xml = xml.replace("<pluginSettingDOMs/>", "<pluginSettingDOMs><entry><string>" + pluginId + "</string>" + setting
				+ "</entry></pluginSettingDOMs>");
		server.rest("POST", "/configurations", xml);
		return id;
	}

	/** Runs a build and gives its status. */
	private String build(long configurationId) throws Exception {
		// runBuild waits until the request is done, and the status element is cut out of the
		// build's XML.
		return TestServer.between(server.rest("GET", "/builds/" + server.runBuild(configurationId), null), "<status>", "</status>");
	}

	/**
	 * Tracker setting XML whose host is the tracker's URL and whose login is robin/secret, the
	 * account each test adds to its tracker.
	 */
	private static String setting(String className, String url, String extra) {
		return "<" + className + " version=\"0.0\"><host>" + url + "</host><user>robin</user><password>secret</password>"
				+ extra + "</" + className + ">";
	}

	@Test
	public void tracTicketsAreLinkedAndFixCommandClosesOne() throws Exception {
		// Port 0 is given, and the actual URL comes from getUrl(); robin/secret matches the login
		// that setting() writes.
		TracServer trac = new TracServer(0);
		trac.addUser("robin", "secret");
		trac.start();
		try {
			// These become tickets 1 and 2, the numbers the commit messages below refer to.
			trac.addTicket("Crash on start", "ann", "defect", "major", null);
			trac.addTicket("Typo in menu", "bob", "defect", "minor", null);
			// Here &lt; is the XML escape of <, so the server reads the pattern
			// (?<!\:)(?:#|ticket:)\d+, which matches #1, ticket:2 and #99 below. The fix command
			// sets status closed and resolution fixed, and the create step files a task with
			// priority minor on each build.
			long id = configure("trac", "com.welremex.quickbuild.plugin.tracker.trac",
					setting("com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting", trac.getUrl(),
							"<issuePattern>(?&lt;!\\:)(?:#|ticket:)\\d+</issuePattern>"),
					step("com.welremex.quickbuild.plugin.tracker.trac.step.UpdateIssueStep", "0.15.0.0.1", "tracker", "<wrappers>"
							+ "<com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper><updater class="
							+ "\"com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.TracCommandUpdater\"><commandDefs>"
							+ "<com.welremex.quickbuild.plugin.tracker.trac.setting.TracCommandDef><commandName>fix</commandName>"
							+ "<attributesText>status=closed\nresolution=fixed</attributesText>"
							+ "</com.welremex.quickbuild.plugin.tracker.trac.setting.TracCommandDef></commandDefs></updater>"
							+ "</com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper></wrappers>"),
					step("com.welremex.quickbuild.plugin.tracker.trac.step.CreateIssueStep", "0.15.0.0", "create",
							"<issueType>task</issueType><summary>Build done</summary><extraAttributes>priority=minor</extraAttributes>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			commit("Start cleanly, see #1 and ticket:2; also #99");
			// fix is the command defined above, and the text after --comment becomes the ticket's
			// only comment, as checked below.
			commit("fix #2 --comment closed by build");
			assertEquals("SUCCESSFUL", build(id));
			// The issues stored for configuration root/trac, as XML with summary and issueKey
			// attributes.
			String issues = server.rest("GET", "/trac/issues/root/trac", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && issues.contains("summary=\"Typo in menu\""));
			assertFalse(issues, issues.contains("issueKey=\"99\""));
			assertEquals("closed", trac.getTicket(2).get("status"));
			assertEquals("[closed by build]", trac.getTicket(2).get("comments").toString());
			// Ticket 1 was only mentioned, not fixed, so it keeps its status new.
			assertEquals("new", trac.getTicket(1).get("status"));
			// Ticket 3 is the first one the create step filed after the two added above, and it
			// carries the extra attribute priority=minor.
			assertEquals("minor", trac.getTicket(3).get("priority"));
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
			// Once unescaped, the pattern reads (?<!\:)(?:#|bug:)\d+; the create step files a bug
			// in product Web each time it runs.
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
			// Bugs 1 and 2 were added directly, and each of the two builds filed one more, so bug
			// 4 comes from the second build.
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
			// Both issues go into project web, the project the setting names as associatedProject.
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
			// Issue 4 is the one filed by the second build's create step; getIssue returns its
			// XML, hence the check on the subject element.
			assertTrue(redmine.getIssue(4).contains("<subject>Build done</subject>"));
		} finally {
			redmine.stop();
		}
	}

	@Test
	public void jiraFixCommandResolvesIssueThenVersionIsReleasedWithNotes() throws Exception {
		JiraServer jiraServer = new JiraServer(0);
		try {
			// Robin's login token is used to create project ABC and then its issues, which become
			// ABC-1 and ABC-2 in loop order.
			InMemoryJiraSoapService jira = jiraServer.getJira();
			jira.addUser("robin", "secret", "Robin", "robin@localhost");
			String token = jira.login("robin", "secret");
			RemoteProject project = new RemoteProject();
			project.setKey("ABC");
			project.setLead("robin");
			jira.createProjectFromObject(token, project);
			for (String summary: new String[] {"Memory leak", "Slow start"}) {
				RemoteIssue issue = new RemoteIssue();
				issue.setProject("ABC");
				issue.setSummary(summary);
				issue.setType("1");
				jira.createIssue(token, issue);
			}
			// The release notes template is read from the JIRA plugin module's sources, relative
			// to the working directory, and escaped below for the notes step's XML.
			String template = new String(Files.readAllBytes(new File("../com.welremex.quickbuild.plugin.tracker.jira/src/main/resources/"
					+ "com/welremex/quickbuild/plugin/tracker/jira/step/ReleaseNotes.vm").toPath()), "UTF-8");
			String steps = "com.welremex.quickbuild.plugin.tracker.jira.step.";
			// The pattern ([A-Z][A-Z]+)-\d+ matches ABC-1, ABC-2 and ABC-99 below. fix runs the
			// workflow step Resolve Issue, the release step takes its issues from commit messages,
			// and the notes step saves notes.txt.
			long id = configure("jira", "com.welremex.quickbuild.plugin.tracker.jira",
					setting("com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting", jiraServer.getUrl(),
							"<issuePattern>([A-Z][A-Z]+)-\\d+</issuePattern><associatedProject>ABC</associatedProject>"),
					step(steps + "UpdateIssueStep", "0.15.0.0.2", "update", "<updaterWrappers><" + steps 
							+ "issueupdater.IssueUpdaterWrapper><updater class=\"" + steps + "issueupdater.JiraCommandUpdater\">"
							+ "<forceUpdate>false</forceUpdate><commandDefs><com.welremex.quickbuild.plugin.tracker.jira.setting.JiraCommandDef>"
							+ "<commandName>fix</commandName><attributesText>step=Resolve Issue</attributesText>"
							+ "</com.welremex.quickbuild.plugin.tracker.jira.setting.JiraCommandDef></commandDefs></updater></" + steps
							+ "issueupdater.IssueUpdaterWrapper></updaterWrappers>"),
					step(steps + "ReleaseVersionStep", "0.15.0.0.2", "release", "<wrappers><" + steps 
							+ "issueprovider.IssueProviderWrapper><provider class=\"" + steps + "issueprovider.CommitMessageProvider\"/></"
							+ steps + "issueprovider.IssueProviderWrapper></wrappers>"),
					step(steps + "ReleaseNotesStep", "0.15.0", "notes", "<template>" + template.replace("&", "&amp;")
							.replace("<", "&lt;") + "</template><saveAs>notes.txt</saveAs>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			// ABC-99 does not exist in the tracker, so it must be left out of the stored issues.
			commit("Free buffers for ABC-1; see also ABC-99");
			commit("fix ABC-2 --comment start is fast now");
			assertEquals("SUCCESSFUL", build(id));
			String issues = server.rest("GET", "/jira/issues/root/jira", null);
			assertTrue(issues, issues.contains("summary=\"Memory leak\"") && issues.contains("summary=\"Slow start\""));
			assertFalse(issues, issues.contains("ABC-99"));
			RemoteIssue fixed = jira.getIssue(token, "ABC-2");
			assertEquals("5", fixed.getStatus());
			// The latest build's version must be the name of ABC-2's fix version and must also
			// appear in the title of the notes.
			String version = TestServer.between(server.rest("GET", "/latest_builds/" + id, null), "<version>", "</version>");
			assertEquals(version, fixed.getFixVersions()[0].getName());
			assertTrue(jira.getVersions(token, "ABC")[0].isReleased());
			// ABC-1 was only mentioned, and it ends with no fix version.
			assertEquals(0, jira.getIssue(token, "ABC-1").getFixVersions().length);
			// notes.txt is read from the shared server's workspace under the configuration path
			// root/jira.
			String notes = new String(Files.readAllBytes(new File(server.installDir, "workspace/root/jira/notes.txt").toPath()), "UTF-8");
			assertTrue(notes, notes.startsWith("Release Notes - Build " + version) && notes.contains("[ABC-1] Memory leak")
					&& notes.contains("[ABC-2] Slow start\n    Type: Bug, Status: Resolved, Resolution: Fixed"));
		} finally {
			jiraServer.stop();
		}
	}

	@Test
	public void teamForgeFixCommandUpdatesArtifactAndReleaseGetsWorkspaceFile() throws Exception {
		TeamForgeServer tfServer = new TeamForgeServer(0);
		try {
			// The project gets tracker Defects and package Web App; robin's session then creates
			// two open artifacts, whose ids the commit messages quote for the pattern artf\d+.
			InMemoryTeamForge ctf = tfServer.getTeamForge();
			ctf.addUser("robin", "secret", "Robin", "robin@localhost");
			String projectId = ctf.addProject("Web");
			String trackerId = ctf.addTracker(projectId, "Defects", "defect.png");
			String packageId = ctf.addPackage(projectId, "Web App");
			String session = ctf.login("robin", "secret");
			String first = ctf.createArtifact(session, trackerId, "Crash on start", "", "Open", 2, "robin", null).getId();
			String second = ctf.createArtifact(session, trackerId, "Typo in menu", "", "Open", 3, "robin", null).getId();
			String steps = "com.welremex.quickbuild.plugin.tracker.teamforge.step.";
			// fix sets status Fixed. The release step creates release R1 in package Web App from
			// a.txt, with statusWanted Fixed, and takes its artifacts from commit messages.
			long id = configure("teamforge", "com.welremex.quickbuild.plugin.tracker.teamforge",
					setting("com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting", tfServer.getUrl(),
							"<issuePattern>artf\\d+</issuePattern><projectId>" + projectId + "</projectId>"),
					step(steps + "UpdateArtifactStep", "0.15.0.0.0", "update", "<updaterWrappers><" + steps 
							+ "ArtifactUpdaterWrapper><updater class=\"" + steps + "issueupdater.CTFCommandUpdater\"><commandDefs>"
							+ "<" + steps + "issueupdater.CTFCommandDef><commandName>fix</commandName><attributesText>status=Fixed"
							+ "</attributesText></" + steps + "issueupdater.CTFCommandDef></commandDefs></updater></" + steps
							+ "ArtifactUpdaterWrapper></updaterWrappers>"),
					step(steps + "CreateReleaseStep", "0.15.0.0.0", "release", "<toPackage>Web App</toPackage>"
							+ "<releaseName>R1</releaseName><releaseStatus>Active</releaseStatus><releaseMaturity></releaseMaturity>"
							+ "<filePattern>a.txt</filePattern><overwrite>true</overwrite><statusWanted>Fixed</statusWanted><wrappers><"
							+ steps + "issueprovider.ArtifactProviderWrapper><provider class=\"" + steps
							+ "issueprovider.CommitMessageProvider\"/></" + steps + "issueprovider.ArtifactProviderWrapper></wrappers>"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			commit("Start cleanly, see " + first + "; also artf99");
			// This is the last commit, so a.txt holds exactly this message, which the uploaded
			// release file must contain.
			commit("fix " + second + " --comment fixed by build");
			assertEquals("SUCCESSFUL", build(id));
			String issues = server.rest("GET", "/teamforge/issues/root/teamforge", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && issues.contains("summary=\"Typo in menu\""));
			assertFalse(issues, issues.contains("artf99"));
			assertEquals("Fixed", ctf.getArtifactData(session, second).getStatus());
			assertEquals("[fixed by build]", ctf.getComments(second).toString());
			// The package's first release must be the one the fixed artifact is marked as resolved
			// in.
			String releaseId = ctf.getReleaseList(session, packageId)[0].getId();
			assertEquals(releaseId, ctf.getArtifactData(session, second).getResolvedReleaseId());
			assertEquals("Open", ctf.getArtifactData(session, first).getStatus());
			FrsFileSoapDO file = ctf.getFrsFileList(session, releaseId)[0];
			assertEquals("a.txt", file.getTitle());
			assertEquals("fix " + second + " --comment fixed by build", new String(ctf.getFileContent(file.getFileId()), "UTF-8"));
		} finally {
			tfServer.stop();
		}
	}

	/** The dashboard page showing a tracker's issue gadget over the configuration's latest build. */
	private String gadget(String gadgetClass, String configurationPath, String fields) throws Exception {
		long dashboard = Long.parseLong(server.rest("POST", "/dashboards", "<com.welremex.quickbuild.model.Dashboard><user>1</user>"
				+ "<name>issues</name><primary>false</primary><columns><com.welremex.quickbuild.web.page.dashboard.LayoutColumn>"
				+ "<width>100</width><gadgetDOMs><" + gadgetClass + " version=\"0.0.0.0.1.0.0.0\"><title>issues</title><configurationPath>"
				+ configurationPath + "</configurationPath><buildLocator class=\"com.welremex.quickbuild.extensionpoint.support."
				+ "BuildBasedGadget$LatestFinishedBuildLocator\"/><reportsets/><rowsPerPage>10</rowsPerPage><selectedColumns><string>"
				+ "Key</string><string>Summary</string></selectedColumns>" + fields + "</" + gadgetClass + "></gadgetDOMs>"
				+ "</com.welremex.quickbuild.web.page.dashboard.LayoutColumn></columns></com.welremex.quickbuild.model.Dashboard>").trim());
		try {
			WebUiIT.signIn(server);
			return Page.open(server.url + "/dashboard/" + dashboard).html;
		} finally {
			server.rest("DELETE", "/dashboards/" + dashboard, null);
		}
	}

	@Test
	public void jiraAcceptMapsUserScriptGetsUnreleasedVersionAndFailedBuildFilesIssue() throws Exception {
		JiraServer jiraServer = new JiraServer(0);
		// user starts as null, so finally deletes the server user only when its POST succeeded.
		String user = null;
		try {
			InMemoryJiraSoapService jira = jiraServer.getJira();
			jira.addUser("robin", "secret", "Robin", "robin@localhost");
			jira.addUser("jdev", "pw", "J Dev", "jdev@localhost");
			String token = jira.login("robin", "secret");
			RemoteProject project = new RemoteProject();
			project.setKey("ABC");
			project.setLead("robin");
			jira.createProjectFromObject(token, project);
			RemoteIssue issue = new RemoteIssue();
			issue.setProject("ABC");
			issue.setSummary("Memory leak");
			issue.setType("1");
			jira.createIssue(token, issue);
			// Only 1.0 is released, so the next unreleased version matching ^2 is 2.0, which the
			// next step must print.
			for (String name: new String[] {"1.0", "2.0", "2.1"}) {
				RemoteVersion version = new RemoteVersion();
				version.setName(name);
				version.setReleased(name.equals("1.0"));
				jira.addVersion(token, "ABC", version);
			}
			// Server user dev is mapped to JIRA user jdev through the plugin's user setting. dev
			// is also the git author name, and ABC-1 is expected to end up assigned to jdev
			// through ${step.getTrackerUser()}.
			user = server.rest("POST", "/users", "<com.welremex.quickbuild.model.User><name>dev</name><password>x</password>"
					+ "<pluginSettingDOMs><entry><string>com.welremex.quickbuild.plugin.tracker.jira</string><com.welremex.quickbuild."
					+ "plugin.tracker.jira.setting.JiraUserSetting version=\"0.0\"><username>jdev</username></com.welremex.quickbuild."
					+ "plugin.tracker.jira.setting.JiraUserSetting></entry></pluginSettingDOMs></com.welremex.quickbuild.model.User>").trim();
			String steps = "com.welremex.quickbuild.plugin.tracker.jira.step.";
			// commandStep gives a bare step element, so next and check are wrapped in entries by
			// hand. check fails whenever a.txt, and so the last commit message, contains accept.
			// The create step's condition is switched so that it runs when an earlier sibling
			// failed.
			long id = configure("jiracreate", "com.welremex.quickbuild.plugin.tracker.jira",
					setting("com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting", jiraServer.getUrl(),
							"<issuePattern>([A-Z][A-Z]+)-\\d+</issuePattern><associatedProject>ABC</associatedProject>"),
					step(steps + "UpdateIssueStep", "0.15.0.0.2", "update", "<updaterWrappers><" + steps 
							+ "issueupdater.IssueUpdaterWrapper><updater class=\"" + steps + "issueupdater.JiraCommandUpdater\">"
							+ "<forceUpdate>false</forceUpdate><commandDefs><com.welremex.quickbuild.plugin.tracker.jira.setting.JiraCommandDef>"
							+ "<commandName>accept</commandName><attributesText>assignee=${step.getTrackerUser()}</attributesText>"
							+ "</com.welremex.quickbuild.plugin.tracker.jira.setting.JiraCommandDef></commandDefs></updater></" + steps
							+ "issueupdater.IssueUpdaterWrapper></updaterWrappers>"),
					"<entry><string>next</string>" + TestServer.commandStep("next", "echo next=${groovy:com.welremex.quickbuild."
							+ "pluginsupport.PluginManager.instance.getPlugin('com.welremex.quickbuild.plugin.tracker.jira')"
							+ ".findConfigurationSetting(configuration,false).getNextUnreleasedVersion('^2')}") + "</entry>",
					"<entry><string>check</string>" + TestServer.commandStep("check", "sh -c '! grep -q accept a.txt'") + "</entry>",
					step(steps + "CreateIssueStep", "0.15.0.0", "create", "<issueType>Bug</issueType><issueSummary>"
							+ "Build ${build.getVersion()} failed!</issueSummary><issuePriority>Major</issuePriority>")
							.replace("AllPreviousSiblingStepsSuccessful", "AnyPreviousSiblingStepFailed"));
			commit("initial");
			assertEquals("SUCCESSFUL", build(id));
			// On the initial commit, check passes and the create step is skipped, so ABC still has
			// a single issue.
			assertEquals(1, jira.getIssuesFromJqlSearch(token, "project = ABC", 50).length);
			// This message makes check fail, so the create step files ABC-2, named after the
			// build's version.
			commit("accept ABC-1");
			long buildId = server.runBuild(id);
			// The build log is downloaded as the admin and must show next=2.0.
			assertTrue(server.call("GET", "/download/" + buildId + "/log", null, null).contains("next=2.0"));
			assertEquals("jdev", jira.getIssue(token, "ABC-1").getAssignee());
			String version = TestServer.between(server.rest("GET", "/builds/" + buildId, null), "<version>", "</version>");
			assertEquals("Build " + version + " failed!", jira.getIssue(token, "ABC-2").getSummary());
			// The JIRA gadget over root/jiracreate's last build must list ABC-1's summary.
			String page = gadget("com.welremex.quickbuild.plugin.tracker.jira.gadget.JiraGadget", "root/jiracreate",
					"<displayedBuilds>1</displayedBuilds>");
			assertTrue(page, page.contains("Memory leak"));
		} finally {
			jiraServer.stop();
			if (user != null)
				server.rest("DELETE", "/users/" + user, null);
		}
	}

	@Test
	public void teamForgeStepsChangeArtifactsAndFiles() throws Exception {
		TeamForgeServer tfServer = new TeamForgeServer(0);
		try {
			InMemoryTeamForge ctf = tfServer.getTeamForge();
			ctf.addUser("robin", "secret", "Robin", "robin@localhost");
			String projectId = ctf.addProject("Web");
			String trackerId = ctf.addTracker(projectId, "Defects", "defect.png");
			String session = ctf.login("robin", "secret");
			String first = ctf.createArtifact(session, trackerId, "Crash on start", "", "Open", 2, "robin", null).getId();
			String steps = "com.welremex.quickbuild.plugin.tracker.teamforge.step.";
			// The update step closes exactly the artifact in its key list, and the upload step
			// puts a.txt into folder Builds. check always exits 1, so the create step, which runs
			// on a failed sibling, files an artifact.
			long id = configure("tfsteps", "com.welremex.quickbuild.plugin.tracker.teamforge",
					setting("com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting", tfServer.getUrl(),
							"<issuePattern>artf\\d+</issuePattern><projectId>" + projectId + "</projectId>"),
					step(steps + "UpdateArtifactStep", "0.15.0.0.0", "update", "<extraAttributes>status=Closed</extraAttributes>"
							+ "<updaterWrappers><" + steps + "ArtifactUpdaterWrapper><updater class=\"" + steps
							+ "issueupdater.SpecifiedListUpdater\"><keyList>" + first + "</keyList></updater></" + steps
							+ "ArtifactUpdaterWrapper></updaterWrappers>"),
					step(steps + "UploadFilesStep", "0.15.0", "upload", "<filePattern>a.txt</filePattern><rootFolder>Builds</rootFolder>"
							+ "<overwrite>true</overwrite><preserveStructure>true</preserveStructure><docStatus>final</docStatus><docDescription>out</docDescription>"),
					"<entry><string>check</string>" + TestServer.commandStep("check", "sh -c 'exit 1'") + "</entry>",
					step(steps + "CreateArtifactStep", "0.15.0.0", "create", "<artifactTitle>Build ${build.getVersion()} failed!"
							+ "</artifactTitle><trackerName>Defects</trackerName><artifactStatus>Open</artifactStatus><artifactPriority>3"
							+ "</artifactPriority>").replace("AllPreviousSiblingStepsSuccessful", "AnyPreviousSiblingStepFailed"));
			// This is the only commit, so its message, and therefore a.txt, names the first
			// artifact.
			commit("uploaded text for " + first);
			// No status is asserted, because the check step makes this build fail.
			long buildId = server.runBuild(id);
			assertEquals("Closed", ctf.getArtifactData(session, first).getStatus());
			String version = TestServer.between(server.rest("GET", "/builds/" + buildId, null), "<version>", "</version>");
			assertEquals("Build " + version + " failed!", ctf.findArtifacts(session, "failed", projectId)[0].getTitle());
			// The document sits in the first folder under the project's root folder, and the file
			// of its current version must hold a.txt's text.
			String folder = ctf.getDocumentFolderList(session, ctf.getRootDocumentFolder(session, projectId).getId())[0].getId();
			DocumentSoapRow doc = ctf.getDocumentList(session, folder)[0];
			String dashboard = gadget("com.welremex.quickbuild.plugin.tracker.teamforge.gadget.TeamForgeGadget", "root/tfsteps", "");
			assertTrue(dashboard, dashboard.contains("Crash on start"));
			assertEquals("uploaded text for " + first, new String(ctf.getFileContent(ctf.getDocumentData(session, doc.getId(),
					doc.getCurrentVersion()).getFileId()), "UTF-8"));
		} finally {
			tfServer.stop();
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			WebUiIT.signIn(server);
		}
	}
}
