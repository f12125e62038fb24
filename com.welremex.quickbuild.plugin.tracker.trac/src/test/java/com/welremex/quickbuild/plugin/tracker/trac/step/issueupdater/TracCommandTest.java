/*
 * Runs the Trac client against an in-process TracServer that each test seeds with tickets or
 * milestones. Before every test a server is created, given one user and started, and a TracClient
 * is built from its URL with that user's password. After every test the server is stopped, so no
 * ticket or milestone carries over between tests. The Updater inner class drives the
 * commit-command path: it parses a message, merges each command's options from its definition, and
 * sends them to the client.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import trac.standin.TracServer;

import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;

/**
 * Trac tickets are read, changed by commit commands and milestones released against the stand-in
 * Trac server.
 */
public class TracCommandTest {

	private TracServer server;

	private TracClient client;

	@Before
	public void start() throws Exception {
		server = new TracServer(0);
		server.addUser("robin", "secret");
		server.start();
		client = new TracClient(server.getUrl(), "robin", "secret");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void readsTicketsAndUnknownIsNull() {
		server.addTicket("Crash on start", "ann", "defect", "major", null);
		assertEquals("Crash on start", client.getIssue(1).getSummary());
		assertEquals("ann", client.getIssue(1).getAssignee());
		// An id that was never added gives null from getNullableIssue instead of failing.
		assertNull(client.getNullableIssue(42));
	}

	@Test
	public void fixCommandClosesEachTicketOfTheLine() {
		server.addTicket("Crash on start", "ann", "defect", "major", null);
		server.addTicket("Typo", "bob", "defect", "minor", null);
		Pattern pIssue = Pattern.compile(new TracSetting(server.getUrl(), "robin", "secret").getIssuePattern());
		// The first line holds no command. The second names two tickets in the two forms the issue
		// pattern accepts, so two commands result, and both get the fix action and the comment.
		assertEquals(2, new Updater().run("Start up cleanly.\nfix #1, ticket:2 --comment done in r7", pIssue));
		for (int id = 1; id <= 2; id++) {
			assertEquals("closed", server.getTicket(id).get("status"));
			assertEquals("fixed", server.getTicket(id).get("resolution"));
			// The one-element list shows that each ticket got exactly one comment.
			assertEquals("[done in r7]", server.getTicket(id).get("comments").toString());
		}
	}

	/** Parses a commit message and merges each command's options as the updater does, then sends them. */
	private class Updater extends TracCommandUpdater {
		private static final long serialVersionUID = 1L;

		int run(String message, Pattern pIssue) {
			List<CommitCommand> commands = CommandParser.extractCommands(message, getCommandPattern(), pIssue);
			for (CommitCommand each: commands) {
				// The matched text, such as "#1" or "ticket:2", is reduced to the key that
				// Integer.valueOf parses below.
				each.setIssue(new TracTracker().extractIssueKey(each.getIssue()));
				// mergeCommandOptions takes only the definition, so the inherited field must hold
				// the command first.
				currentCommand = each;
				mergeCommandOptions(getCommandDef(each.getAction()));
				client.updateIssue(Integer.valueOf(each.getIssue()), each.getOptions());
			}
			return commands.size();
		}
	}

	@Test(expected = TrackerException.class)
	public void wrongPasswordFails() {
		new TracClient(server.getUrl(), "robin", "wrong").getIssue(1);
	}

	@Test
	public void releasedMilestoneIsNoLongerUnreleased() {
		server.addMilestone("1.0");
		server.addMilestone("1.1");
		assertEquals(2, client.getUnreleasedMilestones().size());
		client.releaseMilestone("1.0");
		// Milestone 2.0 was never added, yet the checks below expect it to exist and be completed
		// afterwards.
		client.releaseMilestone("2.0");
		assertEquals("[1.1]", client.getUnreleasedMilestones().toString());
		assertTrue(client.getMilestone("2.0").isCompleted());
		assertFalse(client.getMilestone("1.1").isCompleted());
	}
}
