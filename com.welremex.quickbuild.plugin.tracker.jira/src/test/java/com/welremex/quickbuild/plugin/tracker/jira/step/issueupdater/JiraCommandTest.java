/*
 * Checks commit commands against an in-memory JIRA SOAP service: they resolve issues with a
 * comment and a worklog, a released version becomes the fix version of resolved issues only, and a
 * wrong password fails at login. setUp gives each test a fresh endpoint, logs in, and creates
 * project ABC holding two issues. The Updater subclass turns a message into commands and sends
 * each one to the client.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.swift.common.soap.jira.InMemoryJiraSoapService;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteVersion;
import org.swift.common.soap.jira.RemoteWorklog;

import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;

/**
 * Commit commands resolve JIRA issues and a released version becomes the fix version of resolved
 * issues, against the in-memory JIRA of the SOAP stand-in.
 */
public class JiraCommandTest {

	private String url;

	private JiraClient client;

	@Before
	public void setUp() {
		// A random UUID in the base URL gives each test its own in-memory service, because the
		// service is looked up by endpoint. The same endpoint string is rebuilt in the tests to
		// read comments and worklogs.
		url = "http://jira-" + UUID.randomUUID();
		// The user must exist before login(), and login() must come before the project and issues
		// are created.
		InMemoryJiraSoapService.forEndpoint(url + "/rpc/soap/jirasoapservice-v2").addUser("robin", "secret", "Robin", "robin@example.com");
		client = new JiraClient(url, "robin", "secret");
		client.login();
		Map<String, String> project = new HashMap<String, String>();
		project.put("key", "ABC");
		project.put("lead", "robin");
		client.createProject(project);
		// Issues are created in this order, so the tests expect "Memory leak" as ABC-1 and "Slow
		// start" as ABC-2.
		for (String summary: new String[] {"Memory leak", "Slow start"}) {
			Map<String, String> issue = new HashMap<String, String>();
			issue.put("project", "ABC");
			issue.put("summary", summary);
			client.createIssue(issue);
		}
	}

	/** Parses a commit message and merges each command's options as the updater does, then sends them. */
	private class Updater extends JiraCommandUpdater {
		private static final long serialVersionUID = 1L;

		/**
		 * Builds the issue pattern straight from a new JiraSetting with the test credentials, so
		 * no word boundaries are added. Each parsed command becomes currentCommand and its
		 * action's definition is merged in before its options go to progressWorkflow, one command
		 * at a time in parser order.
		 */
		void run(String message) {
			Pattern pIssue = Pattern.compile(new JiraSetting(url, "robin", "secret").getIssuePattern());
			List<CommitCommand> commands = CommandParser.extractCommands(message, getCommandPattern(), pIssue);
			for (CommitCommand each: commands) {
				currentCommand = each;
				mergeCommandOptions(getCommandDef(each.getAction()));
				client.progressWorkflow(each.getIssue(), each.getOptions());
			}
		}
	}

	@Test
	public void fixCommandResolvesIssueWithCommentAndWorklog() {
		// The first line has no command and is ignored. "--time 1h 30m tracing" gives a worklog of
		// 1×3600 + 30×60 = 5400 seconds with "tracing" as its comment, and "--comment leak closed"
		// becomes the issue comment.
		new Updater().run("Free buffers.\nfix ABC-1 --comment leak closed --time 1h 30m tracing");
		assertEquals("5", client.getIssue("ABC-1").getStatus());
		assertEquals("1", client.getIssue("ABC-1").getResolution());
		InMemoryJiraSoapService jira = InMemoryJiraSoapService.forEndpoint(url + "/rpc/soap/jirasoapservice-v2");
		assertEquals("leak closed", jira.getComments("ABC-1").get(0).getBody());
		RemoteWorklog log = jira.getWorklogs("ABC-1").get(0);
		assertEquals(5400, log.getTimeSpentInSeconds());
		assertEquals("tracing", log.getComment());
		// ABC-2 is not named in the message, so its status must stay unchanged.
		assertEquals("1", client.getIssue("ABC-2").getStatus());
	}

	@Test
	public void worklogTextAloneIsTheTimeSpent() {
		// With no text after the duration, the whole value is the time spent: 2h is 2×3600 = 7200
		// seconds.
		new Updater().run("fix ABC-2 --time 2h");
		assertEquals(7200, InMemoryJiraSoapService.forEndpoint(url + "/rpc/soap/jirasoapservice-v2")
				.getWorklogs("ABC-2").get(0).getTimeSpentInSeconds());
	}

	@Test
	public void releasedVersionBecomesFixVersionOfResolvedIssuesOnly() {
		new Updater().run("fix ABC-1");
		client.releaseVersion("ABC", "1.0.3");
		// Both issues are passed, so the assertions show that only the resolved ABC-1 receives the
		// version.
		for (String key: new String[] {"ABC-1", "ABC-2"})
			client.updateFixVersions(key, "1.0.3", null);
		RemoteVersion version = client.getVersions("ABC")[0];
		assertEquals("1.0.3", version.getName());
		assertTrue(version.isReleased());
		RemoteIssue fixed = client.getIssue("ABC-1");
		assertEquals("1.0.3", fixed.getFixVersions()[0].getName());
		RemoteVersion[] open = client.getIssue("ABC-2").getFixVersions();
		// An issue with no fix version may come back with either null or an empty array, so both
		// are accepted.
		assertTrue(open == null || open.length == 0);
	}

	@Test(expected = TrackerException.class)
	public void wrongPasswordFails() {
		// The bad password is rejected at login() itself, before any other call is made.
		new JiraClient(url, "robin", "wrong").login();
	}
}
