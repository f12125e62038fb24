/*
 * Tests PerforceRepository through a p4 executable found relative to the working directory, with
 * the server address set to a directory in the temporary folder. A separate "dev" client is used
 * to submit, edit and shelve, while the repository under test uses its own "qb" client. The tests
 * cover checkout, change listing, labelling and source reading, then a proof build submit and the
 * merge of a shelved change, and last a connection failure.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.plugin.scm.perforce.shelvecondition.AlwaysShelve;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * PerforceRepository against the p4 stand-in: checkout, changes, label and source view.
 */
public class PerforceRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String p4;

	/**
	 * Each repository gets the p4 path through the plugin setting, root "src", client "qb" and a
	 * view mapping all of //depot into the client root.
	 */
	private PerforceRepository open(String port) throws Exception {
		PerforceSetting setting = new PerforceSetting();
		setting.setP4ExePath(p4);
		PerforceRepository repository = new PerforceRepository();
		repository.setName("p4");
		repository.setPort(port);
		repository.setRootPath("src");
		SpecifiedClientName clientName = new SpecifiedClientName(repository);
		clientName.setClientName("qb");
		repository.setClientNameProvider(clientName);
		SpecifiedStaticSpecProvider spec = new SpecifiedStaticSpecProvider(repository);
		spec.setView("//depot/... //qb/...");
		repository.setStaticSpecProvider(spec);
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), PerforcePlugin.class, setting));
		return repository;
	}

	/**
	 * Writes a.txt in the dev client's root, opens it for edit or add as the user "jane", and
	 * submits it with the given description.
	 */
	private void submit(String port, File wc, String action, String text, String comment) throws Exception {
		write(new File(wc, "depot/a.txt"), text);
		if (action.equals("edit"))
			run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "edit", "//depot/a.txt");
		else
			run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "add", new File(wc, "depot/a.txt").getAbsolutePath());
		write(new File(wc, "depot/a.txt"), text);
		run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "submit", "-d", comment);
	}

	@Test
	public void checksOutFindsChangesLabelsAndShowsSource() throws Exception {
		p4 = new File("../stubs/scm/p4").getCanonicalPath();
		String port = new File(folder.getRoot(), "store").getAbsolutePath();
		File wc = folder.newFolder("wc");
		run(wc, p4, "-p", port, "init");
		// Makes the "dev" client rooted at the work directory by rewriting the Root line of its
		// default spec and feeding it back to "p4 client -i".
		run(wc, "sh", "-c", p4 + " -p " + port + " client -o dev | sed 's|^Root:.*|Root: " + wc + "|' | " + p4 + " -p " + port + " client -i");
		submit(port, wc, "add", "one\n", "first");

		PerforceRepository repository = open(port);
		PerforceRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		// The view maps //depot/... onto the client root, so depot/a.txt lands as a.txt directly
		// in the destination directory.
		assertTrue(new File(repository.getDestDir(), "a.txt").exists());

		submit(port, wc, "edit", "two\n", "second");
		PerforceRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("jane", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());
		// Modification paths keep their depot form, with the leading "//".
		assertEquals("//depot/a.txt", changes.get(0).getModifications().get(0).getPath());

		repository.labelOnRevision(second, "build-2", "build 2");
		// The label must point at the second submit, so printing the file at the label gives
		// "two".
		assertTrue(run(wc, p4, "-p", port, "-c", "dev", "print", "-q", "//depot/a.txt@build-2").contains("two"));
		// Reads a.txt at edition "#2", which is the second submitted revision.
		assertEquals("two", new P4SourceViewSupport(repository).readSourceByEdition("//depot/a.txt", "#2").get(0));
	}

	@Test
	public void proofBuildSubmitsOpenedFilesAndShelvedChangesAreMerged() throws Exception {
		p4 = new File("../stubs/scm/p4").getCanonicalPath();
		String port = new File(folder.getRoot(), "store").getAbsolutePath();
		File wc = folder.newFolder("wc");
		run(wc, p4, "-p", port, "init");
		run(wc, "sh", "-c", p4 + " -p " + port + " client -o dev | sed 's|^Root:.*|Root: " + wc + "|' | " + p4 + " -p " + port + " client -i");
		submit(port, wc, "add", "one\n", "first");
		run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "edit", "//depot/a.txt");
		write(new File(wc, "depot/a.txt"), "two\n");

		PerforceRepository repository = open(port);
		P4ProofBuildSupport proofBuild = new P4ProofBuildSupport(repository);
		proofBuild.setClientName("dev");
		proofBuild.setUserName("jane");
		// The file opened in the dev client must be reported as the only modified path of the
		// local change.
		assertEquals(Collections.singletonList("//depot/a.txt"), proofBuild.getLocalChange(folder.newFolder("change")).getModifyPaths());
		proofBuild.buildFinished();
		// After buildFinished the opened edit is expected to be submitted, making revision #2 hold
		// "two".
		assertTrue(run(wc, p4, "-p", port, "print", "-q", "//depot/a.txt#2").contains("two"));

		run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "edit", "//depot/a.txt");
		write(new File(wc, "depot/a.txt"), "three\n");
		// Shelves a third edit and pulls its change number out of the "Change N files shelved"
		// output with a regular expression.
		String shelved = run(wc, p4, "-p", port, "-c", "dev", "-u", "jane", "shelve").replaceAll("(?s).*Change (\\d+) files shelved.*", "$1");
		ShelveSupport shelve = new ShelveSupport();
		shelve.setShelveCondition(new AlwaysShelve());
		shelve.setShelvedChanges(shelved);
		repository.setShelveSupport(shelve);
		// Checking out the head while AlwaysShelve applies must unshelve the change into the qb
		// client, so a.txt reads "three".
		repository.checkoutByRevision(repository.getHeadRevision());
		assertEquals("three", FileUtils.readFileToString(new File(repository.getDestDir(), "a.txt"), "UTF-8").trim());
	}

	@Test
	public void wrongPortFailsWithP4Message() throws Exception {
		p4 = new File("../stubs/scm/p4").getCanonicalPath();
		try {
			open(new File(folder.getRoot(), "missing").getAbsolutePath()).getHeadRevision();
			// Reaching this line means no exception was thrown, which fails the test.
			throw new AssertionError();
		} catch (QuickbuildException e) {
			// The exception message must carry p4's own connection error text.
			assertTrue(e.getMessage(), e.getMessage().contains("Connect to server failed"));
		}
	}

}
