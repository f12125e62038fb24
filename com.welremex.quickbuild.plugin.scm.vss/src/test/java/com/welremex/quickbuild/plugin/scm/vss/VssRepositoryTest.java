/*
 * Exercises VssRepository end to end through the ss executable under ../stubs/scm, with a fresh
 * temporary database and workspace for each test. open wires a repository to project $/proj with
 * destination src, and first copies the datetime-format-detector executable into the compiled
 * class directory of the vss package. Each test creates the database with "ss Init" and adds or
 * changes files as user jane by calling ss directly, with SSDIR set. It then checks what the
 * repository or the proof build support reports.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

/**
 * VssRepository against the ss stand-in: checkout, changes, label and source view.
 */
public class VssRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Canonical path of the ss executable, set by open and reused by the tests for their direct ss
	 * calls.
	 */
	private String ss;

	private VssRepository open(String db) throws Exception {
		// The path is relative to the working directory, so the tests expect to run from the
		// module directory.
		ss = new File("../stubs/scm/ss").getCanonicalPath();
		File detector = new File("target/classes/com/welremex/quickbuild/plugin/scm/vss/datetime-format-detector.exe");
		// REPLACE_EXISTING lets every test copy the file again over the one left by a previous
		// test; setExecutable then ensures it can run whatever permissions the copy produced.
		Files.copy(new File("../stubs/scm/datetime-format-detector.exe").toPath(), detector.toPath(), StandardCopyOption.REPLACE_EXISTING);
		detector.setExecutable(true);
		VssSetting setting = new VssSetting();
		setting.setVssExecutablePath(ss);
		VssRepository repository = new VssRepository();
		repository.setName("vss");
		repository.setVssDbPath(db);
		repository.setVssUser("build");
		repository.setProject("$/proj");
		repository.setDestPath("src");
		// The build context gets its workspace under the temporary folder and the VssSetting that
		// points at ss.
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), VssPlugin.class, setting));
		return repository;
	}

	@Test
	public void checksOutFindsChangesLabelsAndShowsSource() throws Exception {
		String db = new File(folder.getRoot(), "db").getAbsolutePath();
		File wc = folder.newFolder("wc");
		VssRepository repository = open(db);
		// env sets SSDIR so that the direct ss calls use the same database the repository was
		// given.
		run(wc, "env", "SSDIR=" + db, ss, "Init");
		write(new File(wc, "proj/a.txt"), "one\n");
		run(wc, "env", "SSDIR=" + db, ss, "Add", "proj", "-Cfirst", "-Yjane");
		VssRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getDestDir(), "a.txt").exists());

		run(new File(wc, "proj"), "env", "SSDIR=" + db, ss, "Checkout", "$/proj/a.txt", "-Yjane");
		write(new File(wc, "proj/a.txt"), "two\n");
		run(new File(wc, "proj"), "env", "SSDIR=" + db, ss, "Checkin", "$/proj/a.txt", "-Csecond", "-Yjane");
		VssRevision second = repository.getHeadRevision();
		Changeset change = null;
		// The comment is compared after trimming, and the loop keeps any match, so the test does
		// not depend on the order or number of changesets returned.
		for (Changeset each: repository.getChangesBetween(first, second)) {
			if (each.getComment().trim().equals("second"))
				change = each;
		}
		assertNotNull(change);
		assertEquals("jane", change.getUser());
		Modification modification = change.getModifications().get(0);
		assertEquals("$/proj/a.txt", modification.getPath());

		// Reading by the labelled revision must give the checked-in text "two", while edition 1
		// still gives "one".
		repository.labelOnRevision(second, "build-2", "build 2");
		List<String> labelled = new VssSourceViewSupport(repository).readSourceByRevision("$/proj/a.txt", second);
		assertEquals("two", labelled.get(0));
		assertEquals("one", new VssSourceViewSupport(repository).readSourceByEdition("$/proj/a.txt", "1").get(0));
	}

	@Test
	public void proofBuildCollectsCheckedOutFilesAndChecksThemIn() throws Exception {
		String db = new File(folder.getRoot(), "db").getAbsolutePath();
		File wc = folder.newFolder("wc");
		VssRepository repository = open(db);
		run(wc, "env", "SSDIR=" + db, ss, "Init");
		write(new File(wc, "proj/a.txt"), "one\n");
		run(wc, "env", "SSDIR=" + db, ss, "Add", "proj", "-Cfirst", "-Yjane");
		run(new File(wc, "proj"), "env", "SSDIR=" + db, ss, "Checkout", "$/proj/a.txt", "-Yjane");
		write(new File(wc, "proj/a.txt"), "two\n");

		// At this point a.txt is checked out to jane with local content "two", so getLocalChange
		// must report exactly $/proj/a.txt.
		VssProofBuildSupport proofBuild = new VssProofBuildSupport(repository);
		WorkingCopy workingCopy = new WorkingCopy(proofBuild);
		workingCopy.setDir(new File(wc, "proj").getAbsolutePath());
		workingCopy.setProject("$/proj");
		proofBuild.setWorkingCopies(Collections.singletonList(workingCopy));
		assertEquals(Collections.singletonList("$/proj/a.txt"), proofBuild.getLocalChange(folder.newFolder("change")).getModifyPaths());
		// buildFinished evaluates the default commit condition; edition 2 reading "two" shows that
		// the check-in ran.
		proofBuild.buildFinished();
		assertEquals("two", new VssSourceViewSupport(repository).readSourceByEdition("$/proj/a.txt", "2").get(0));
	}

	@Test(expected = QuickbuildException.class)
	public void wrongDatabaseFailsWithSsMessage() throws Exception {
		// The database folder was never created, so either getHeadRevision or the checkout must
		// end in a QuickbuildException.
		VssRepository repository = open(new File(folder.getRoot(), "missing").getAbsolutePath());
		repository.checkoutByRevision(repository.getHeadRevision());
	}

}
