/*
 * Starts a new BugzillaServer with user robin before each test and stops it afterwards, so bugs
 * created in one test never appear in another. The tests fetch bugs by id, create bugs with and
 * without the required attributes, log in with a wrong password, and extract keys using the
 * default issue pattern of BugzillaSetting.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bugzilla.standin.BugzillaServer;

import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaTracker;
import com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;

/**
 * The Bugzilla client fetches and creates bugs over XML-RPC against the stand-in server.
 */
public class BugzillaClientTest {

	private BugzillaServer server;

	private BugzillaClient client;

	@Before
	public void start() throws Exception {
		server = new BugzillaServer(0);
		server.addUser("robin", "secret");
		server.start();
		client = new BugzillaClient(server.getUrl(), "robin", "secret");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void fetchesNamedBugsAndLeavesUnknownOut() {
		// The assertions below assume the server numbers these bugs 1 and 2.
		server.addBug("Crash on start", "ann", "P1", "critical");
		server.addBug("Typo in menu", "bob", "P3", "minor");
		client.login();
		// Id 99 does not exist: the returned map simply lacks it rather than failing, and getIssue
		// returns null for it.
		Map<String, Issue> issues = client.getIssues(new String[] {"1", "2", "99"});
		assertEquals(2, issues.size());
		assertEquals("Crash on start", issues.get("1").getSummary());
		assertEquals("NEW", issues.get("2").getStatus());
		assertEquals("minor", issues.get("2").getIssueType());
		assertNull(client.getIssue("99"));
	}

	@Test
	public void createsBugAndRefusesIncompleteOnes() {
		Map<String, String> params = new HashMap<String, String>();
		// Seven attributes are set to "x", and summary is added below; removing component later
		// makes creation fail with a message that names it.
		for (String each: new String[] {"product", "component", "version", "op_sys", "platform", "priority", "severity"})
			params.put(each, "x");
		params.put("summary", "Build 1.0.3 failed");
		int id = client.createIssue(params);
		assertEquals("Build 1.0.3 failed", server.getBug(id).get("summary"));
		params.remove("component");
		try {
			client.createIssue(params);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Below attributes are required: component", e.getMessage());
		}
	}

	@Test(expected = TrackerException.class)
	public void wrongPasswordFails() {
		// Logging in with a wrong password must raise TrackerException rather than return quietly.
		new BugzillaClient(server.getUrl(), "robin", "wrong").login();
	}

	@Test
	public void keysComeFromDefaultPattern() {
		Pattern pattern = Pattern.compile(new BugzillaSetting(server.getUrl(), "robin", "secret").getIssuePattern());
		// "#12" and "bug:7" must match while "a:#5" must not; extractIssueKey then reduces each
		// match to its number.
		List<String> matched = CommandParser.getMatchedIssues("fixes #12 and bug:7, not a:#5", pattern);
		assertEquals(2, matched.size());
		BugzillaTracker tracker = new BugzillaTracker();
		assertEquals("12", tracker.extractIssueKey(matched.get(0)));
		assertEquals("7", tracker.extractIssueKey(matched.get(1)));
	}
}
