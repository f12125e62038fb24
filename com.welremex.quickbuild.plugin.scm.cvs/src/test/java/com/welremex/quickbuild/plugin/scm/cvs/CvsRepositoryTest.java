/*
 * Tests the CVS repository adapter against a local repository that the cvs command line creates in
 * a temporary folder. init creates the repository, imports module mod holding a.txt, and checks it
 * out into a working copy that the tests edit and commit from. open points an adapter at that
 * root, with module mod and destination path src. The first test checks out head, commits an edit
 * and asks for the changes between two head revisions, then tags and reads a file at revision 1.2.
 * The other tests drive a proof build from the working copy and expect a failure for a missing
 * root.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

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
 * CvsRepository against a local repository (:local:): checkout, changes, tag and source view.
 */
public class CvsRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call builds a fresh adapter. Its module "mod" is the same one that init imports, and
	 * its build context uses the "workspace" folder under the temporary root.
	 */
	private CvsRepository open(String root) throws Exception {
		CvsRepository repository = new CvsRepository();
		repository.setName("cvs");
		repository.setCvsRoot(root);
		repository.setModules("mod");
		repository.setDestPath("src");
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), CvsPlugin.class, new CvsSetting()));
		return repository;
	}

	/** A repository with module "mod" holding a.txt, checked out into folder "wc". */
	private String init(File wc) throws Exception {
		// The :local: method makes cvs read the repository directory directly, so no server is
		// needed.
		String root = ":local:" + new File(folder.getRoot(), "cvsroot").getAbsolutePath();
		run(folder.getRoot(), "cvs", "-d", root, "init");
		write(new File(wc, "mod/a.txt"), "one\n");
		run(new File(wc, "mod"), "cvs", "-d", root, "-q", "import", "-m", "first", "mod", "vendor", "start");
		// Import leaves the files as plain files, not a working copy. Removing mod and checking it
		// out again gives wc/mod the CVS metadata that the later commits and the proof build need.
		run(wc, "rm", "-rf", "mod");
		run(wc, "cvs", "-d", root, "-q", "checkout", "mod");
		return root;
	}

	@Test
	public void checksOutFindsChangesTagsAndShowsSource() throws Exception {
		File wc = folder.newFolder("wc");
		String root = init(wc);

		CvsRepository repository = open(root);
		CvsRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getDestDir(), "mod/a.txt").exists());

		// The pauses of just over one second put the commit in a different second from the head
		// revisions read before and after it.
		Thread.sleep(1100);
		write(new File(wc, "mod/a.txt"), "two\n");
		// No -d is needed here because the checked-out working copy records its own root.
		run(new File(wc, "mod"), "cvs", "-q", "commit", "-m", "second");
		Thread.sleep(1100);
		CvsRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		// With :local: access, cvs records the account that runs the test as the committer.
		assertEquals(System.getProperty("user.name"), changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		// rlog -h lists the symbolic names. Import made 1.1 and the commit made 1.2, so "build-2:
		// 1.2" shows the tag landed on the second revision.
		assertTrue(run(wc, "cvs", "-d", root, "rlog", "-h", "mod/a.txt").contains("build-2: 1.2"));
		assertEquals("two", new CvsSourceViewSupport(repository).readSourceByEdition("mod/a.txt", "1.2").get(0));
	}

	@Test
	public void proofBuildCollectsLocalChangeAndCommitsIt() throws Exception {
		File wc = folder.newFolder("wc");
		String root = init(wc);
		write(new File(wc, "mod/a.txt"), "two\n");
		CvsProofBuildSupport proofBuild = new CvsProofBuildSupport(open(root));
		proofBuild.setWorkingCopies(new File(wc, "mod").getAbsolutePath());
		// The one edited file is reported as mod/a.txt, a path that includes the module name, even
		// though the working copy given is the mod folder itself.
		assertEquals(Collections.singletonList("mod/a.txt"), proofBuild.getLocalChange(folder.newFolder("change")).getModifyPaths());
		proofBuild.buildFinished();
		// A head of 1.2 shows that buildFinished committed the local edit.
		assertTrue(run(wc, "cvs", "-d", root, "rlog", "-h", "mod/a.txt").contains("head: 1.2"));
	}

	@Test(expected = QuickbuildException.class)
	public void wrongRootFailsWithCvsMessage() throws Exception {
		// cvs fails on a root that does not exist, and the test expects the adapter to raise that
		// failure as QuickbuildException.
		CvsRepository repository = open(":local:" + new File(folder.getRoot(), "missing").getAbsolutePath());
		repository.checkoutByRevision(repository.getHeadRevision());
	}

}
