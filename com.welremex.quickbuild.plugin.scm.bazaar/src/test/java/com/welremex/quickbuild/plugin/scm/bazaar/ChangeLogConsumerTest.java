/*
 * Builds a trunk with one commit, merges a commit from a feature branch into it, and feeds the
 * text of "bzr log -v --show-ids -n0" into ChangeLogConsumer one line at a time. The exclude id is
 * the revision id of revision 1, which is also the start of the logged range.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * The text log parser on a merge: merged revisions (indented) are changes too, the excluded start
 * revision is left out, and a message keeps its blank line.
 */
public class ChangeLogConsumerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mergedRevisionsAreChangesAndStartIsExcluded() throws Exception {
		File trunk = folder.newFolder("trunk");
		run(trunk, "bzr", "init", "-q");
		run(trunk, "bzr", "whoami", "--branch", "Jane Roe <jane@example.com>");
		write(new File(trunk, "a.txt"), "one\n");
		run(trunk, "bzr", "add", "-q", "a.txt");
		run(trunk, "bzr", "commit", "-q", "-m", "first");
		File feature = new File(folder.getRoot(), "feature");
		run(folder.getRoot(), "bzr", "branch", "-q", trunk.getPath(), feature.getPath());
		run(feature, "bzr", "whoami", "--branch", "Jane Roe <jane@example.com>");
		write(new File(feature, "b.txt"), "two\n");
		run(feature, "bzr", "add", "-q", "b.txt");
		// The blank line inside this message is what the comment check at the end expects to
		// survive parsing.
		run(feature, "bzr", "commit", "-q", "-m", "feature\n\nin two paragraphs");
		run(trunk, "bzr", "merge", "-q", feature.getPath());
		run(trunk, "bzr", "commit", "-q", "-m", "merge feature");

		// Takes the text after the first "revision-id: " marker, up to the end of that line, which
		// is the id of revision 1.
		String start = run(trunk, "bzr", "log", "-r1", "--show-ids").split("revision-id: ")[1].split("\n")[0].trim();
		ChangeLogConsumer consumer = new ChangeLogConsumer(start);
		// -n0 shows merged revisions at every depth. Because the range starts at revision 1, that
		// revision's block is in the output, and the consumer has to drop it.
		for (String line: run(trunk, "bzr", "log", "-v", "--show-ids", "-n0", "-r", "revid:" + start + "..").split("\n"))
			consumer.consume(line);
		List<Changeset> changes = consumer.getChanges();
		// With revision 1 excluded, the merge commit and the merged feature commit remain, in the
		// order the log prints them.
		assertEquals(2, changes.size());
		assertEquals("merge feature", changes.get(0).getComment().trim());
		assertEquals("1.1.1", ((BzrChangeset) changes.get(1)).getRevno());
		assertEquals("feature\n\nin two paragraphs", changes.get(1).getComment().trim());
		assertEquals("b.txt", changes.get(1).getModifications().get(0).getPath());
	}

}
