/*
 * Starts a local Redmine server before each test and stops it after. The tests read an issue,
 * check that an unknown id gives null, create an issue whose names have been resolved to ids, and
 * check that a wrong password fails.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redmine.standin.RedmineServer;

import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;

/**
 * The Redmine client reads and creates issues through Redmine's REST XML against the stand-in.
 */
public class RedmineCliTest {

	private RedmineServer server;

	private RedmineCli cli;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose its own port. The client then reads the real address from
		// getUrl().
		server = new RedmineServer(0);
		server.addUser("robin", "secret");
		server.addProject("web");
		// The user and project are added before start(), so they exist before the first request.
		server.start();
		cli = new RedmineCli("robin", "secret", server.getUrl(), "web");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void readsIssueAndUnknownIsNull() {
		// addIssue returns the new id, which becomes the key as a string.
		int id = server.addIssue("web", "Crash on start", "Bug", "robin");
		Issue issue = cli.getIssue(String.valueOf(id));
		assertEquals("Crash on start", issue.getSummary());
		assertEquals("Bug", issue.getIssueType());
		assertEquals("New", issue.getStatus());
		assertEquals("robin", issue.getReporter());
		assertTrue(issue.getCreated() != null);
		// An unknown id gives null rather than an exception.
		assertNull(cli.getIssue("99"));
	}

	@Test
	public void createsIssueWithNamesMappedToIds() {
		int field = server.addCustomField("Severity");
		Map<String, String> map = new HashMap<String, String>();
		map.put("subject", "Build 1.0.3 failed");
		// Names are turned into ids through the inverse of each BiMap, the same way
		// CreateIssueStep does it.
		map.put("priority_id", String.valueOf(cli.getPriorities().inverse().get("Urgent")));
		map.put("tracker_id", String.valueOf(cli.getTrackers().inverse().get("Support")));
		map.put("assigned_to_id", String.valueOf(cli.findUserId("robin")));
		// The key cf_<id> makes RedmineHelper put the value into the custom_fields array.
		map.put("cf_" + cli.getCustomFields().inverse().get("Severity"), "High");
		Issue issue = cli.createIssue(map);
		assertEquals("Urgent", issue.getPriority());
		assertEquals("Support", issue.getIssueType());
		assertEquals("robin", issue.getAssignee());
		String xml = server.getIssue(Integer.parseInt(issue.getIssueKey()));
		// The raw XML is passed as the assertion message, so it is shown when the check fails.
		assertTrue(xml, xml.contains("Build 1.0.3 failed") && xml.contains("id=\"" + field + "\"") && xml.contains("High"));
	}

	@Test(expected = TrackerException.class)
	public void wrongPasswordFails() {
		// The wrong password only fails on the first request, because the constructor makes no
		// call to the server.
		new RedmineCli("robin", "wrong", server.getUrl(), "web").getIssue("1");
	}
}
