/*
 * Drives BzrRepository end to end against branches made with the bzr command line inside a
 * temporary folder. Each test builds an origin branch with run and write, opens a repository on it
 * through open, and checks the results against what bzr itself reports. The checks cover a
 * checkout, the changes and committer between two head revisions, a tag, file content at an
 * edition, and a proof build that pushes a local commit back to the origin. A URL that points
 * nowhere must surface as ScmException.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * BzrRepository against a local branch with Debian's bzr (Breezy): checkout, changes, tag and
 * source view.
 */
public class BzrRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The workspace lives under the temporary folder, and checkouts go to its src subdirectory.
	 * The build context carries the Bazaar plugin class and a default plugin setting.
	 */
	private BzrRepository open(String url) throws Exception {
		BzrRepository repository = new BzrRepository();
		repository.setName("bzr");
		repository.setUrl(url);
		repository.setDestPath("src");
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), BazaarPlugin.class, new BzrPluginSetting()));
		return repository;
	}

	@Test
	public void checksOutFindsChangesTagsAndShowsSource() throws Exception {
		File origin = folder.newFolder("origin");
		run(origin, "bzr", "init", "-q");
		// Sets the committer for this branch only, so commits work without a user-level identity
		// and the parsed user name is predictable.
		run(origin, "bzr", "whoami", "--branch", "Jane Roe <jane@example.com>");
		write(new File(origin, "a.txt"), "one\n");
		run(origin, "bzr", "add", "-q", "a.txt");
		run(origin, "bzr", "commit", "-q", "-m", "first");

		BzrRepository repository = open(origin.getAbsolutePath());
		// The installed client must report major version 3.
		assertEquals(3, repository.getBzrVersion().getMajor());
		BzrRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getWorkingDir(), "a.txt").exists());

		write(new File(origin, "a.txt"), "two\n");
		run(origin, "bzr", "commit", "-q", "-m", "second");
		BzrRevision second = repository.getHeadRevision();
		repository.checkoutByRevision(second);
		// Only the second commit lies after the first revision and up to the second, so exactly
		// one changeset is expected.
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("Jane Roe", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		assertTrue(run(origin, "bzr", "tags").contains("build-2"));
		assertEquals("two", new BzrSourceViewSupport(repository).readSourceByEdition("a.txt", second.getValue()).get(0));
	}

	@Test
	public void proofBuildCollectsLocalCommitsAndPushesThem() throws Exception {
		File origin = folder.newFolder("origin");
		run(origin, "bzr", "init", "-q");
		run(origin, "bzr", "whoami", "--branch", "Jane Roe <jane@example.com>");
		write(new File(origin, "a.txt"), "one\n");
		run(origin, "bzr", "add", "-q", "a.txt");
		run(origin, "bzr", "commit", "-q", "-m", "first");
		File local = new File(folder.getRoot(), "local");
		// The local branch starts as a copy of the origin, so its one extra commit is the only
		// local change.
		run(folder.getRoot(), "bzr", "branch", "-q", origin.getPath(), local.getPath());
		run(local, "bzr", "whoami", "--branch", "Jane Roe <jane@example.com>");
		write(new File(local, "a.txt"), "two\n");
		run(local, "bzr", "commit", "-q", "-m", "local");

		BzrProofBuildSupport proofBuild = new BzrProofBuildSupport(open(origin.getAbsolutePath()));
		proofBuild.setLocalPath(local.getAbsolutePath());
		// a.txt is the only file that differs between the local branch and the origin, so it is
		// the single modified path.
		assertEquals(Collections.singletonList("a.txt"), proofBuild.getLocalChange(folder.newFolder("store")).getModifyPaths());
		proofBuild.buildFinished();
		// Equal revnos after buildFinished show that the local commit reached the origin.
		assertEquals(run(local, "bzr", "revno").trim(), run(origin, "bzr", "revno").trim());
	}

	@Test(expected = ScmException.class)
	public void wrongUrlFailsWithBzrsMessage() throws Exception {
		open(new File(folder.getRoot(), "missing").getAbsolutePath()).getHeadRevision();
	}

}
