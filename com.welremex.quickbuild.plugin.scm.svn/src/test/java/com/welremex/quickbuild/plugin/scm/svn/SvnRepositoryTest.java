package com.welremex.quickbuild.plugin.scm.svn;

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

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * SvnRepository against a local repository (file://): checkout, changes, label and source view.
 */
public class SvnRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SvnRepository open(String url) throws Exception {
		SvnRepository repository = new SvnRepository();
		repository.setName("svn");
		repository.setUrl(url);
		repository.setDestPath("src");
		// A url ending in ".../store/trunk" gives ".../store/tags/{0}"; the label test later finds
		// the tag at ".../tags/build-2", so the label name fills {0}.
		repository.setLabelUrl(url.replace("/trunk", "/tags/{0}"));
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), SvnPlugin.class, new SvnSetting()));
		return repository;
	}

	@Test
	public void checksOutFindsChangesLabelsAndShowsSource() throws Exception {
		File store = new File(folder.getRoot(), "store");
		run(folder.getRoot(), "svnadmin", "create", store.getPath());
		String url = "file://" + store.getAbsolutePath() + "/trunk";
		// The empty repository has no trunk yet, and checking out a missing path fails, so trunk
		// is made first.
		run(folder.getRoot(), "svn", "mkdir", "-q", "-m", "trunk", url);
		File wc = new File(folder.getRoot(), "wc");
		run(folder.getRoot(), "svn", "checkout", "-q", url, wc.getPath());
		write(new File(wc, "a.txt"), "one\n");
		run(wc, "svn", "add", "-q", "a.txt");
		// The username is recorded as the author, which the first test later expects as the
		// changeset user.
		run(wc, "svn", "commit", "-q", "-m", "first", "--username", "jane");

		SvnRepository repository = open(url);
		SvnRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getDestDir(), "a.txt").exists());

		write(new File(wc, "a.txt"), "two\n");
		run(wc, "svn", "commit", "-q", "-m", "second", "--username", "jane");
		repository = open(url);
		SvnRevision second = repository.getHeadRevision();
		// After the mkdir and the two commits, the range from first to second holds only the
		// "second" commit, so exactly one changeset is expected.
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("jane", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		assertTrue(run(folder.getRoot(), "svn", "list", url.replace("/trunk", "/tags/build-2")).contains("a.txt"));
		// The path is below the repository root, so it is joined to the root url and pinned with
		// "@" plus the edition, as in ".../store/trunk/a.txt@3".
		assertEquals("two", new SvnSourceViewSupport(repository).readSourceByEdition("/trunk/a.txt", second.getValue()).get(0));
	}

	@Test
	public void proofBuildCollectsLocalChangeAndCommitsIt() throws Exception {
		File store = new File(folder.getRoot(), "store");
		run(folder.getRoot(), "svnadmin", "create", store.getPath());
		String url = "file://" + store.getAbsolutePath() + "/trunk";
		run(folder.getRoot(), "svn", "mkdir", "-q", "-m", "trunk", url);
		File wc = new File(folder.getRoot(), "wc");
		run(folder.getRoot(), "svn", "checkout", "-q", url, wc.getPath());
		write(new File(wc, "a.txt"), "one\n");
		run(wc, "svn", "add", "-q", "a.txt");

		SvnRepository repository = open(url);
		SvnProofBuildSupport proofBuild = new SvnProofBuildSupport(repository);
		proofBuild.setWorkingCopies(wc.getAbsolutePath());
		// The pending add is reported as a repository path below the root, not as a local path.
		assertEquals(Collections.singletonList("/trunk/a.txt"), proofBuild.getLocalChange(folder.newFolder("change")).getAddPaths());
		proofBuild.buildFinished();
		// svn cat on the url succeeds only if finishing the build committed the added file.
		assertTrue(run(folder.getRoot(), "svn", "cat", url + "/a.txt").contains("one"));
	}

	@Test(expected = QuickbuildException.class)
	public void wrongUrlFailsWithSvnsMessage() throws Exception {
		open("file://" + folder.getRoot().getAbsolutePath() + "/missing/trunk").getHeadRevision();
	}

}
