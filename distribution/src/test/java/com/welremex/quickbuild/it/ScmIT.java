/*
 * Integration tests check out local git and subversion repositories through configurations posted
 * to the REST API, then run builds and read back statuses, versions, changes and errors. The step
 * helper wraps fields in the settings every step needs, git(String) supplies git repository
 * fields, and createConfiguration nests both into a configuration whose master step runs checkout
 * and then a second step. The git and run helpers drive the command-line tools and fail the test
 * on a nonzero exit. Two tests also launch a separate Java process serving a GitHub-like API over
 * a repository directory, talk to it through github, and use countBuilds to wait out
 * asynchronously queued builds. Every test deletes its configuration in a finally block.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository path: a configuration checks out a local git (or subversion) repository and tags each build; a
 * commit added afterwards shows as a change of the next build with its author and comment; a wrong URL stops the
 * build request when the snapshot is taken, leaving git's message as the configuration's error. GitHub pull
 * requests opened in the stand-in server are built and get a commit status; GitHub issues named in commits are
 * stored and served under /rest/github.
 */
public class ScmIT {

	/**
	 * JUnit gives each test fresh directories under this folder and removes them afterwards, so
	 * repositories never leak between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The user name and email are set per invocation with -c, so commits work without any global
	 * git configuration and carry a known author that the change check later looks for. The
	 * caller's arguments are copied after the five fixed entries.
	 */
	private static String git(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = "git";
		command[1] = "-c";
		command[2] = "user.name=Jane Roe";
		command[3] = "-c";
		command[4] = "user.email=jane@example.com";
		System.arraycopy(args, 0, command, 5, args.length);
		return run(dir, command);
	}

	/**
	 * Standard error is merged into standard output, so all of the tool's text is read from one
	 * stream and also serves as the assertion message. The output is read before waitFor, so the
	 * process cannot stall on a full pipe. A nonzero exit code fails the test.
	 */
	private static String run(File dir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = TestServer.read(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**
	 * The element is named by the step class with its version attribute. It holds the step name,
	 * an enabled flag, fixed condition, node and action settings, a zero timeout and a zero
	 * disconnect tolerance, and then the caller's type-specific fields.
	 */
	private static String step(String type, String version, String name, String fields) {
		return "<" + type + " version=\"" + version + "\"><name>" + name + "</name><enabled>true</enabled>"
				+ "<executeCondition class=\"com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful\"/>"
				+ "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher\"/>"
				+ "<nodePreference class=\"com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode\"/>"
				+ "<preExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
				+ "<postExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
				+ "<timeout>0</timeout><disconnectTolerance>0</disconnectTolerance><showLinksInLog>false</showLinksInLog>"
				+ "<repetitions/>" + fields + "</" + type + ">";
	}

	/** Fields of a git repository at the url checked out into "src". */
	private static String git(String url) {
		// The destPath src is the directory the pull request test's command inspects for src/fail.
		return "<fetchUrl>" + url + "</fetchUrl><destPath>src</destPath><userSchema>Author Name</userSchema>"
				+ "<enableSubmodule>false</enableSubmodule><referenceRepoPath></referenceRepoPath>";
	}
	
	/**
	 * A configuration whose master step checks out repository "src" (of the given type, with the version attribute,
	 * and fields), then runs the second step.
	 */
	private long createConfiguration(TestServer server, String name, String type, String fields, 
			String secondStep) throws Exception {
		// Steps are map entries keyed by step name. The sequential master step runs checkout and
		// then second in that order, and it succeeds only if both children succeed.
		String steps = "<entry><string>master</string>" + step("com.welremex.quickbuild.stepsupport.SequentialStep", "0.15.0.0",
				"master", "<childStepNames><string>checkout</string><string>second</string></childStepNames>"
				+ "<successCondition class=\"com.welremex.quickbuild.setting.step.successcondition.AllChildStepsSuccessful\"/>"
				+ "<environments/>") + "</entry>"
				+ "<entry><string>checkout</string>" + step("com.welremex.quickbuild.repositorysupport.CheckoutStep", 
				"0.15.0.1", "checkout", "<repositoryName>src</repositoryName>") + "</entry>"
				+ "<entry><string>second</string>" + secondStep + "</entry>";
		String repository = "<entry><string>src</string><com.welremex.quickbuild.plugin.scm." + type + ">"
				+ "<name>src</name><inheritable>true</inheritable><quietPeriod>0</quietPeriod>"
				+ "<userMapping class=\"com.welremex.quickbuild.setting.repository.usermapping.SameNameMapping\"/>"
				+ fields
				+ "</com.welremex.quickbuild.plugin.scm." + type.substring(0, type.indexOf(' ')) + "></entry>";
		// The post answers with the new configuration's id as text. Parent 1 places it under root,
		// which is why paths such as root/scm-issues appear elsewhere.
		return Long.parseLong(server.rest("POST", "/configurations", "<com.welremex.quickbuild.model.Configuration><parent>1</parent>"
				+ "<name>" + name + "</name><order>100</order><disabled>false</disabled><queueChangedBranchesOnly>true</queueChangedBranchesOnly>"
				+ "<statusDate>2020-01-01 00:00:00.000 UTC</statusDate><stepDOMs>" + steps + "</stepDOMs><pluginSettingDOMs/><data/>"
				+ "<repositoryDOMs>" + repository + "</repositoryDOMs><aggregationDOMs/><variables/>"
				+ "<notifications/><promotions/></com.welremex.quickbuild.model.Configuration>").trim());
	}

	@Test
	public void gitCheckoutChangesAndTag() throws Exception {
		TestServer server = TestServer.get();
		// The origin repository starts with a single commit on master, which the first build
		// checks out and tags.
		File origin = folder.newFolder("origin");
		git(origin, "init", "-q", "-b", "master");
		Files.write(new File(origin, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		git(origin, "add", "a.txt");
		git(origin, "commit", "-q", "-m", "first");
		long configuration = createConfiguration(server, "scm-git", "git.GitRepository version=\"0.4.0.1\"", 
				git(origin.getAbsolutePath()), step("com.welremex.quickbuild.plugin.basis.LabelStep", "0.15.0.1", "second",
				"<repositoryName>src</repositoryName><label>build-${build.version}</label><comment>tagged</comment>"));
		try {
			long build = server.runBuild(configuration);
			assertEquals(server.call("GET", "/download/" + build + "/log", null, null), "SUCCESSFUL",
					server.rest("GET", "/builds/" + build + "/status", null).trim());
			String version = server.rest("GET", "/builds/" + build + "/version", null).trim();
			// The tag build-<version> must point at origin's HEAD. rev-list -n1 prints the commit
			// the tag refers to, and both outputs end with the same newline.
			assertEquals(git(origin, "rev-parse", "HEAD"), git(origin, "rev-list", "-n1", "build-" + version));

			Files.write(new File(origin, "a.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
			// The -a flag commits the modified tracked file without a separate add.
			git(origin, "commit", "-q", "-a", "-m", "second change");
			build = server.runBuild(configuration);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			String changes = server.rest("GET", "/changes/commits/build/" + build, null);
			// Only the commit made after the previous build may be listed. The absence of "first"
			// shows that changes are counted from the last build, not from the start of history.
			assertTrue(changes, changes.contains("second change") && changes.contains("Jane Roe") && !changes.contains("first"));

			// The configuration is fetched and posted back with every occurrence of the repository
			// path pointed at a sibling directory that does not exist.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null)
					.replace(origin.getAbsolutePath(), origin.getAbsolutePath() + "-missing"));
			// No build is made here, so runBuild yields null, and git's failure is left on the
			// configuration instead.
			assertNull(server.runBuild(configuration));
			String error = TestServer.between(server.rest("GET", "/configurations/" + configuration, null), "<errorMessage>", "</errorMessage>");
			assertTrue(error, error.contains("origin-missing' does not exist"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}

	@Test
	public void svnCheckoutChangesAndLabel() throws Exception {
		TestServer server = TestServer.get();
		File store = folder.newFolder("svn");
		// A file-based subversion repository gets a trunk created remotely. A working copy of
		// trunk is then used to commit, with a fixed username as the author.
		run(folder.getRoot(), "svnadmin", "create", store.getPath());
		String url = "file://" + store.getAbsolutePath();
		run(folder.getRoot(), "svn", "mkdir", "-q", "-m", "trunk", url + "/trunk");
		File wc = new File(folder.getRoot(), "wc");
		run(folder.getRoot(), "svn", "checkout", "-q", url + "/trunk", wc.getPath());
		Files.write(new File(wc, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		run(wc, "svn", "add", "-q", "a.txt");
		run(wc, "svn", "commit", "-q", "-m", "first", "--username", "jane");
		// The labelUrl's {0} is filled with the label, so a build's tag lands at
		// tags/build-<version>.
		long configuration = createConfiguration(server, "scm-svn", "svn.SvnRepository version=\"0.4.4\"", 
				"<url>" + url + "/trunk</url><destPath>src</destPath><recursive>true</recursive><exportMode>false</exportMode>"
				+ "<ignoreExternals>false</ignoreExternals><labelUrl>" + url + "/tags/{0}</labelUrl>",
				step("com.welremex.quickbuild.plugin.basis.LabelStep", "0.15.0.1", "second",
				"<repositoryName>src</repositoryName><label>build-${build.version}</label><comment>tagged</comment>"));
		try {
			long build = server.runBuild(configuration);
			assertEquals(server.call("GET", "/download/" + build + "/log", null, null), "SUCCESSFUL",
					server.rest("GET", "/builds/" + build + "/status", null).trim());
			String version = server.rest("GET", "/builds/" + build + "/version", null).trim();
			// Listing the tag must show a.txt, which proves the label step copied trunk there.
			assertTrue(run(wc, "svn", "list", url + "/tags/build-" + version).contains("a.txt"));

			Files.write(new File(wc, "a.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
			run(wc, "svn", "commit", "-q", "-m", "second change", "--username", "jane");
			build = server.runBuild(configuration);
			String changes = server.rest("GET", "/changes/commits/build/" + build, null);
			// The second build's changes must name the new commit and its author but not the
			// earlier "first" commit.
			assertTrue(changes, changes.contains("second change") && changes.contains("jane") && !changes.contains("first"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}

	/**
	 * Number of builds of the configuration once there are at least the given number and none is queued or running;
	 * branch requests are queued asynchronously, so it waits five seconds at least.
	 */
	private static int countBuilds(TestServer server, long configuration, int atLeast) throws Exception {
		// The loop polls every 200 ms for at most 600 rounds, about two minutes, and returns
		// nothing during the first 25 rounds. The count is the number of pieces left after
		// splitting on the opening Build tag, minus one; for example, two builds give three pieces
		// and a count of 2. It returns only when no build is RUNNING and no build request for the
		// configuration remains.
		for (int i=0; i<600; i++) {
			Thread.sleep(200);
			String builds = server.rest("GET", "/builds?configuration_id=" + configuration + "&count=100", null);
			int count = builds.split("<com.welremex.quickbuild.model.Build>").length - 1;
			if (i >= 25 && count >= atLeast && !builds.contains("<status>RUNNING</status>")
					&& !server.rest("GET", "/build_requests?configuration_id=" + configuration, null).contains("<requestId>"))
				return count;
		}
		throw new IllegalStateException("Builds of configuration " + configuration + " did not finish.");
	}
	
	private static String github(String url, String method, String path, String body) throws Exception {
		// Paths are resolved under /repos/octo/hello on the given base url. A body is written only
		// when one is given, and the response body is returned as text.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/repos/octo/hello" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return TestServer.read(connection.getInputStream());
	}

	/** The GitHub stand-in server for repository octo/hello at the directory; its first output line names its url. */
	private static Process startGitHub(TestServer server, File repository) throws Exception {
		// A separate JVM from the same Java home runs the jar shipped in the server's plugins
		// directory. The last argument maps octo/hello to the repository directory, and merged
		// error output keeps everything on the stream whose first line is read for the url.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(server.installDir, "plugins/com.welremex.quickbuild.libs/quickbuild-stubs.jar").getPath(),
				"github.standin.GitHubServer", "0", "octo/hello=" + repository.getAbsolutePath()).redirectErrorStream(true).start();
	}

	@Test
	public void githubIssuesNamedInCommitsAreStored() throws Exception {
		TestServer server = TestServer.get();
		File origin = folder.newFolder("issues");
		git(origin, "init", "-q", "-b", "master");
		// An empty commit gives master a head without needing any file.
		git(origin, "commit", "-q", "--allow-empty", "-m", "first");
		Process standin = startGitHub(server, origin);
		long configuration = 0;
		try {
			// The first output line is stripped of its fixed prefix, leaving the base url for the
			// API calls and the plugin setting.
			String url = new BufferedReader(new InputStreamReader(standin.getInputStream(), StandardCharsets.UTF_8))
					.readLine().replace("GitHub stand-in listening on ", "");
			// The commit below is expected to resolve its #1 to this issue, while #99 names no
			// issue and must not be stored.
			github(url, "POST", "/issues", "{\"title\": \"Crash on start\"}");
			configuration = createConfiguration(server, "scm-issues", "git.GitRepository version=\"0.4.0.1\"", 
					git(origin.getAbsolutePath()), step("com.welremex.quickbuild.plugin.basis.CommandBuildStep", "0.15.0", 
					"second", "<environmentVariables/><command>true</command>"));
			// The empty plugin settings are replaced with a GitHub setting. In the issue pattern,
			// &lt; is the XML escape for the lookbehind's "<", which skips a # preceded by a word
			// character or a slash.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace(
					"<pluginSettingDOMs/>", "<pluginSettingDOMs><entry><string>com.welremex.quickbuild.plugin.scm.github</string>"
					+ "<com.welremex.quickbuild.plugin.scm.github.GitHubSetting version=\"0.0\"><host>" + url + "</host>"
					+ "<user>robin</user><password>secret</password><issuePattern>(?&lt;![\\w/])#\\d+</issuePattern><repository>octo/hello</repository>"
					+ "</com.welremex.quickbuild.plugin.scm.github.GitHubSetting></entry></pluginSettingDOMs>"));
			// This first build sets the baseline, so the next build's changes contain only the
			// commit naming issues.
			server.runBuild(configuration);
			git(origin, "commit", "-q", "--allow-empty", "-m", "start cleanly, see #1 and #99");
			long build = server.runBuild(configuration);
			assertEquals(server.call("GET", "/download/" + build + "/log", null, null), "SUCCESSFUL",
					server.rest("GET", "/builds/" + build + "/status", null).trim());
			String issues = server.rest("GET", "/github/issues/root/scm-issues", null);
			assertTrue(issues, issues.contains("summary=\"Crash on start\"") && !issues.contains("issueKey=\"99\""));
		} finally {
			standin.destroy();
			if (configuration != 0)
				server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}

	@Test
	public void githubPullRequestsAreBuiltAndGetStatus() throws Exception {
		TestServer server = TestServer.get();
		File origin = folder.newFolder("hello");
		// Master holds a.txt; branch good adds an empty commit; branch bad, cut from master, adds
		// the file fail. The repository is then left on master.
		git(origin, "init", "-q", "-b", "master");
		Files.write(new File(origin, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		git(origin, "add", "a.txt");
		git(origin, "commit", "-q", "-m", "first");
		git(origin, "checkout", "-q", "-b", "good");
		git(origin, "commit", "-q", "--allow-empty", "-m", "good change");
		git(origin, "checkout", "-q", "-b", "bad", "master");
		Files.write(new File(origin, "fail").toPath(), "\n".getBytes(StandardCharsets.UTF_8));
		git(origin, "add", "fail");
		git(origin, "commit", "-q", "-m", "bad change");
		git(origin, "checkout", "-q", "master");

		Process standin = startGitHub(server, origin);
		long configuration = 0;
		try {
			String url = new BufferedReader(new InputStreamReader(standin.getInputStream(), StandardCharsets.UTF_8))
					.readLine().replace("GitHub stand-in listening on ", "");
			// The response for the good pull request is kept so its number can be read later to
			// close it.
			String good = github(url, "POST", "/pulls", "{\"title\": \"good\", \"head\": \"good\", \"base\": \"master\"}");
			github(url, "POST", "/pulls", "{\"title\": \"bad\", \"head\": \"bad\", \"base\": \"master\"}");
			// The second step's command fails when the checkout contains src/fail, so only the bad
			// branch's build fails.
			configuration = createConfiguration(server, "scm-github", "github.GitHubRepository version=\"0.4.0.1.0\"", 
					git(origin.getAbsolutePath()) + "<apiUrl>" + url + "</apiUrl><repositoryId>octo/hello</repositoryId>"
					+ "<pullRequestsProvider class=\"com.welremex.quickbuild.plugin.scm.github.pullrequest.OpenedPullRequestsProvider\">"
					+ "<pullRequestBranchType>HEAD</pullRequestBranchType></pullRequestsProvider>",
					step("com.welremex.quickbuild.plugin.basis.CommandBuildStep", "0.15.0", "second", 
					"<environmentVariables/><command>sh -c 'test ! -f src/fail'</command>"));

			// After a trigger, two builds must settle, and the commit statuses must show success
			// for good's head and failure for bad's head.
			server.rest("GET", "/trigger?configuration_id=" + configuration, null);
			assertEquals(2, countBuilds(server, configuration, 2));
			assertTrue(github(url, "GET", "/statuses/" + git(origin, "rev-parse", "good").trim(), null).contains("\"success\""));
			assertTrue(github(url, "GET", "/statuses/" + git(origin, "rev-parse", "bad").trim(), null).contains("\"failure\""));

			// A second trigger with nothing new must leave the count at two.
			server.rest("GET", "/trigger?configuration_id=" + configuration, null);
			assertEquals(2, countBuilds(server, configuration, 2));

			// The pull request number is the text between "number": and the next comma in the
			// create response. Closing that pull request and adding a commit to its branch must
			// still yield no new build.
			github(url, "POST", "/pulls/" + TestServer.between(good, "\"number\":", ",").trim(), "{\"state\": \"closed\"}");
			git(origin, "checkout", "-q", "good");
			git(origin, "commit", "-q", "--allow-empty", "-m", "after close");
			server.rest("GET", "/trigger?configuration_id=" + configuration, null);
			assertEquals(2, countBuilds(server, configuration, 2));
		} finally {
			// The server process is stopped in any case. The configuration is deleted only if it
			// was created, since 0 means creation never returned.
			standin.destroy();
			if (configuration != 0)
				server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}

}
