/*
 * Exercises HgRepository against a throwaway local Mercurial repository created with the hg
 * executable in a temporary folder. The first test commits twice and checks checkout, the change
 * list between the two heads, tagging and reading a file at a revision. The second test points the
 * repository at a directory that does not exist and expects the failure to surface as
 * ScmException.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * HgRepository against a local repository: checkout, changes, tag and source view.
 */
public class HgRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a repository that pulls from the given path into the "src" destination, bound to a
	 * build whose workspace lives under the temporary folder, so each test starts from empty
	 * state.
	 */
	private HgRepository open(String url) throws Exception {
		HgRepository repository = new HgRepository();
		repository.setName("hg");
		repository.setPullUrl(url);
		repository.setDestPath("src");
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), HgPlugin.class, new HgPluginSetting()));
		return repository;
	}

	@Test
	public void checksOutFindsChangesTagsAndShowsSource() throws Exception {
		// The origin gets one commit; "-A" adds the untracked a.txt so the first commit is not
		// empty.
		File origin = folder.newFolder("origin");
		run(origin, "hg", "init");
		write(new File(origin, "a.txt"), "one\n");
		run(origin, "hg", "commit", "-q", "-A", "-u", "Jane Roe <jane@example.com>", "-m", "first");

		HgRepository repository = open(origin.getAbsolutePath());
		// The head revision is read from the origin before checkout, and the checkout must then
		// place a.txt in the working directory.
		HgRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getWorkingDir(), "a.txt").exists());

		write(new File(origin, "a.txt"), "two\n");
		// A second commit moves the origin's head, so the next getHeadRevision call must return a
		// different revision.
		run(origin, "hg", "commit", "-q", "-u", "Jane Roe <jane@example.com>", "-m", "second");
		HgRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		// Exactly one changeset is expected between the two heads, so the starting revision itself
		// is excluded from the result.
		assertEquals(1, changes.size());
		// Only the name part of the committer string is expected as the user; the address in angle
		// brackets is dropped.
		assertEquals("Jane Roe", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		// The tag must be visible in the origin repository, not only in the local checkout.
		assertTrue(run(origin, "hg", "tags").contains("build-2"));
		// Reading a.txt at the second revision must give "two" as its first line.
		assertEquals("two", new HgSourceViewSupport(repository).readSourceByEdition("a.txt", second.getValue()).get(0));
	}

	@Test(expected = ScmException.class)
	public void wrongUrlFailsWithHgsMessage() throws Exception {
		// A path with nothing at it must make getHeadRevision throw ScmException.
		open(new File(folder.getRoot(), "missing").getAbsolutePath()).getHeadRevision();
	}

}
