package com.welremex.quickbuild.plugin.scm.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

/**
 * Change detection reads `git log --name-status --pretty=raw` of a real repository into changesets.
 */
public class ChangeLogConsumerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String git(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		byte[] output = org.apache.commons.io.IOUtils.toByteArray(process.getInputStream());
		assertEquals(new String(output, StandardCharsets.UTF_8), 0, process.waitFor());
		return new String(output, StandardCharsets.UTF_8);
	}

	@Test
	public void commitsBecomeChangesetsWithAuthorCommentAndModifications() throws Exception {
		File repo = folder.getRoot();
		git(repo, "init", "-q");
		git(repo, "config", "user.name", "Jane Roe");
		git(repo, "config", "user.email", "jane@example.com");
		Files.write(new File(repo, "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		git(repo, "add", "a.txt");
		git(repo, "commit", "-q", "-m", "first commit");
		Files.write(new File(repo, "a.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(repo, "b.txt").toPath(), "new\n".getBytes(StandardCharsets.UTF_8));
		git(repo, "add", "a.txt", "b.txt");
		git(repo, "commit", "-q", "-m", "second commit");

		ChangeLogConsumer consumer = new ChangeLogConsumer(UserSchema.AuthorName);
		for (String line: git(repo, "log", "--name-status", "--pretty=raw").split("\n"))
			consumer.consume(line);

		List<Changeset> changes = consumer.getChanges();
		assertEquals(2, changes.size());
		Changeset latest = changes.get(0);
		assertEquals("Jane Roe", latest.getUser());
		assertEquals("second commit", latest.getComment().trim());
		assertEquals(2, latest.getModifications().size());
		assertEquals(changes.get(1).getId(), latest.getModifications().get(0).getPreviousEdition());
		assertNull("a root commit has no previous edition", changes.get(1).getModifications().get(0).getPreviousEdition());
		for (Modification modification: latest.getModifications()) {
			if (modification.getPath().endsWith("a.txt"))
				assertEquals(Modification.Action.MODIFY, modification.getAction());
			else
				assertEquals(Modification.Action.ADD, modification.getAction());
		}

		// a renamed file is listed under its new path
		git(repo, "mv", "a.txt", "c.txt");
		git(repo, "commit", "-q", "-m", "rename");
		consumer = new ChangeLogConsumer(UserSchema.AuthorName);
		for (String line: git(repo, "log", "-1", "--name-status", "--pretty=raw").split("\n"))
			consumer.consume(line);
		assertEquals("c.txt", consumer.getChanges().get(0).getModifications().get(0).getPath());
	}

}
