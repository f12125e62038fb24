/*
 * Each test starts from an in-memory TeamForge obtained for a random URL, holding user robin in
 * group developers and project Web with a Defects tracker, plus a CollabNetApp signed in as robin.
 * The tests drive the authenticator, the commit command updater and the release and upload calls
 * against it, then check the server's state through the in-memory object's getters.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.collabnet.ce.soap50.webservices.InMemoryTeamForge;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFAuthenticator;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFFile;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFRelease;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.security.AuthenticationResult;

/**
 * Sign-in, artifacts changed by commit commands, and releases with uploaded files, against the
 * in-memory TeamForge of the SOAP stand-in.
 */
public class TeamForgeTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String url;

	private InMemoryTeamForge ctf;

	private String projectId;

	private CollabNetApp app;

	@Before
	public void setUp() {
		// A new random URL per test, so no two tests ask forUrl for the same address.
		url = "http://teamforge-" + UUID.randomUUID();
		ctf = InMemoryTeamForge.forUrl(url);
		ctf.addUser("robin", "secret", "Robin Hood", "robin@example.com", "developers");
		projectId = ctf.addProject("Web");
		ctf.addTracker(projectId, "Defects", "defect.png");
		app = new CollabNetApp(url, "robin", "secret");
	}

	@Test
	public void signsInWithTeamForgeAccountOnly() {
		CTFAuthenticator authenticator = new CTFAuthenticator();
		authenticator.setUrl(url);
		AuthenticationResult result = authenticator.authenticate("robin", "secret");
		assertEquals("Robin Hood", result.getFullName());
		assertEquals("robin@example.com", result.getEmail());
		assertEquals("[developers]", result.getGroupNames().toString());
		// A wrong password gives null, not an exception.
		assertNull(authenticator.authenticate("robin", "wrong"));
	}

	/** Parses a commit message and merges each command's options as the updater does, then sends them. */
	private class Updater extends CTFCommandUpdater {
		private static final long serialVersionUID = 1L;

		void run(String message) {
			Pattern pIssue = Pattern.compile(new TeamForgeSetting().getIssuePattern());
			for (CommitCommand each: CommandParser.extractCommands(message, getCommandPattern(), pIssue)) {
				// Each parsed command becomes currentCommand before the options of its action's
				// definition are merged; the merged options then go to updateIssue under the
				// command's issue key.
				currentCommand = each;
				mergeCommandOptions(getCommandDef(each.getAction()));
				app.updateIssue(each.getIssue(), each.getOptions());
			}
		}
	}

	@Test
	public void fixCommandUpdatesCreatedArtifact() {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("flex:Severity", "High");
		// A non-empty field map takes createArtifact's second save, so the flex field is applied
		// after creation.
		CTFIssue created = app.createArtifact(projectId, "Defects", "Build 7 failed", "", "Open", 2, "robin", fields);
		assertEquals("Open", created.getStatus());
		// The test expects the fix command to set status Fixed and to send its comment option as
		// the artifact's only comment.
		new Updater().run("fix " + created.getIssueKey() + " --comment fixed in r9");
		assertEquals("Fixed", app.getIssue(created.getIssueKey()).getStatus());
		assertEquals(Arrays.asList("fixed in r9"), ctf.getComments(created.getIssueKey()));
	}

	@Test
	public void releaseGetsUploadedWorkspaceFile() throws Exception {
		ctf.addPackage(projectId, "Web App");
		File jar = temp.newFile("app.jar");
		Files.write(jar.toPath(), "jar content".getBytes(StandardCharsets.UTF_8));
		CTFRelease release = app.getPackages(projectId).byTitle("Web App").createRelease("1.0.3", "", "active", "");
		// Uploaded after the release exists; addFile then links the uploaded file id into the
		// release under the name app.jar.
		CTFFile file = app.upload(jar);
		release.addFile("app.jar", "application/java-archive", file);
		// Packages, release and file are fetched again by title, so the check reads the server's
		// state rather than the objects above.
		assertEquals("app.jar", app.getPackages(projectId).byTitle("Web App").getReleaseByTitle("1.0.3").getFileByTitle("app.jar").getTitle());
		// The 11 bytes fit in one upload chunk and must arrive unchanged.
		assertArrayEquals("jar content".getBytes(StandardCharsets.UTF_8), ctf.getFileContent(file.getId()));
	}
}
