/*
 * Checks CommandParser.extractCommands with a command pattern for "fix" or "close" and an issue
 * pattern of two or more capitals, a hyphen and digits. Each issue named after a command word
 * yields its own CommitCommand, carrying the action as written and the options of its line.
 */
package com.welremex.quickbuild.plugin.tracker.core.commitcomand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The commit-command language: "fix ABC-1, ABC-2 --opt value", with "\" continuing a line.
 */
public class CommandParserTest {

	/**
	 * The lookbehind accepts only the start of the text, whitespace or "(" before the word, so
	 * "prefix" does not count as "fix"; CASE_INSENSITIVE lets "Fix" match.
	 */
	private static final Pattern COMMAND = Pattern.compile("(?<=\\(|^|\\s)(fix|close)\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern ISSUE = Pattern.compile("([A-Z][A-Z]+)-\\d+");

	private static List<CommitCommand> parse(String text) {
		return CommandParser.extractCommands(text, COMMAND, ISSUE);
	}

	@Test
	public void optionsApplyToEveryIssueOfTheLine() {
		List<CommitCommand> commands = parse("Tidy up.\nFix ABC-1, ABC-2 and ABC-3 --comment done in r7 --time 1h");
		assertEquals(3, commands.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("ABC-" + (i + 1), commands.get(i).getIssue());
			assertEquals("Fix", commands.get(i).getAction());
			// Option names are looked up case-insensitively, and a value such as "done in r7" runs
			// up to the next option.
			assertEquals("done in r7", commands.get(i).getOptionValue("COMMENT"));
			assertEquals("1h", commands.get(i).getOptionValue("time"));
		}
	}

	@Test
	public void backslashContinuesTheCommandLine() {
		List<CommitCommand> commands = parse("close ABC-4 --comment first\\\nsecond\nclose ABC-5");
		assertEquals(2, commands.size());
		assertEquals("first\nsecond", commands.get(0).getOptionValue("comment"));
		assertEquals("ABC-5", commands.get(1).getIssue());
	}

	@Test
	public void issueMustFollowACommandWord() {
		assertTrue(parse("ABC-1 needs a fix").isEmpty());
		assertTrue(parse("prefix ABC-1").isEmpty());
		// XY-9 follows "see", not a command word, so it is not taken.
		assertEquals("[ABC-2]", issues(parse("(fix ABC-2) see XY-9")));
		assertEquals("[ABC-6]", issues(parse("fix ABC-6 see XY-9")));
	}

	private static String issues(List<CommitCommand> commands) {
		StringBuilder sb = new StringBuilder("[");
		for (CommitCommand each: commands)
			sb.append(sb.length() > 1 ? ", " : "").append(each.getIssue());
		return sb.append("]").toString();
	}
}
