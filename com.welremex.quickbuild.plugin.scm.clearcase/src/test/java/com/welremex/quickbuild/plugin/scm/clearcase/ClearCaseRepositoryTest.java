/*
 * Exercises ClearCaseRepository with the cleartool executable under ../stubs/scm, which keeps its
 * state in a store directory inside the temporary folder. Each test first creates a VOB and a
 * developer snapshot view through the cleartool helper. It then opens a repository whose view is
 * created from a config spec. The first test also switches to the existing developer view, the
 * second runs a proof build that checks in a checked-out file, and the third expects a repository
 * loading a VOB that was never created to throw QuickbuildException.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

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

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * ClearCaseRepository with a new snapshot view from a config spec, against the cleartool
 * stand-in: checkout, changes, label and source view.
 */
public class ClearCaseRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test sets this and store before it calls open or the cleartool helper, because both
	 * read them.
	 */
	private String cleartool;

	/**
	 * The same directory goes into the repository's environment and into the helper's command, so
	 * both work on one store.
	 */
	private String store;

	/**
	 * The config spec selects the latest version of every element and loads only the given VOB.
	 * The new view is named qb and rooted at the view directory.
	 */
	private ClearCaseRepository open(String vob) throws Exception {
		ClearCaseSetting setting = new ClearCaseSetting();
		setting.setCleartoolPath(cleartool);
		ClearCaseRepository repository = new ClearCaseRepository();
		repository.setName("cc");
		repository.setEnvironments(Collections.singletonList(new Property("CLEARCASE_STANDIN_STORE", store)));
		NewSnapshotViewFromCfgSpecProvider viewProvider = new NewSnapshotViewFromCfgSpecProvider(repository);
		viewProvider.setCfgSpec("element * /main/LATEST\nload " + vob);
		SpecifiedViewName viewName = new SpecifiedViewName(viewProvider);
		viewName.setViewName("qb");
		viewProvider.setViewNameProvider(viewName);
		viewProvider.setRootPath("view");
		repository.setViewProvider(viewProvider);
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), ClearCasePlugin.class, setting));
		return repository;
	}

	/**
	 * Runs the call through env, so the user and store are set for the cleartool process only. The
	 * four extra slots hold env, the two assignments and the executable, and the caller's
	 * arguments are copied in after them.
	 */
	private String cleartool(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = "env";
		command[1] = "USER=jane";
		command[2] = "CLEARCASE_STANDIN_STORE=" + store;
		command[3] = cleartool;
		System.arraycopy(args, 0, command, 4, args.length);
		return run(dir, command);
	}

	@Test
	public void checksOutFindsChangesLabelsAndShowsSource() throws Exception {
		cleartool = new File("../stubs/scm/cleartool").getCanonicalPath();
		store = new File(folder.getRoot(), "store").getAbsolutePath();
		File wc = new File(folder.getRoot(), "dev");
		cleartool(folder.getRoot(), "mkvob", "-tag", "/vob");
		cleartool(folder.getRoot(), "mkview", "-snapshot", "-tag", "dev", wc.getPath());
		write(new File(wc, "cs"), "element * /main/LATEST\nload /vob\n");
		cleartool(wc, "setcs", "cs");
		write(new File(wc, "vob/a.txt"), "one\n");
		cleartool(wc, "mkelem", "-c", "first", "vob/a.txt");
		// Sleeping for more than a second between steps keeps the commit times and the head
		// timestamps apart, so the checkin falls after first and before second.
		Thread.sleep(1100);

		ClearCaseRepository repository = open("/vob");
		ClearCaseRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getDestDir(), "vob/a.txt").exists());

		Thread.sleep(1100);
		cleartool(wc, "checkout", "-nc", "vob/a.txt");
		write(new File(wc, "vob/a.txt"), "two\n");
		cleartool(wc, "checkin", "-c", "second", "vob/a.txt");
		Thread.sleep(1100);
		ClearCaseRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("jane", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		// The edition of the changed file comes from the parsed changes and is passed back to the
		// source view, which reads that version.
		String edition = changes.get(0).getModifications().get(0).getEdition();
		assertEquals("two", new ClearCaseSourceViewSupport(repository).readSourceByEdition("/vob/a.txt", edition).get(0));

		repository.labelOnRevision(second, "BUILD_2", "build 2");
		// Reads the label record from the store's db.json. The entry for /vob/a.txt under BUILD_2
		// must hold version 2 at index 1.
		JsonNode labelled = new ObjectMapper().readTree(new File(store, "db.json")).path("labels").path("BUILD_2").path("/vob/a.txt");
		assertEquals(2, labelled.path(1).asInt());

		// a build can also check out into the developer's existing snapshot view
		ExistingSnapshotViewProvider viewProvider = new ExistingSnapshotViewProvider(repository);
		viewProvider.setRootPath(wc.getAbsolutePath());
		repository.setViewProvider(viewProvider);
		repository.checkoutByRevision(second);
		assertEquals("dev", repository.getView().getName());
	}

	@Test
	public void proofBuildCollectsCheckedOutFilesAndChecksThemIn() throws Exception {
		store = new File(folder.getRoot(), "store").getAbsolutePath();
		// The proof build runs cleartool in the developer's environment, so the store is set in a wrapper.
		File wrapper = new File(folder.getRoot(), "cleartool");
		// The wrapper passes every argument on unchanged with "$@", and it also serves as the
		// cleartool for the helper.
		write(wrapper, "#!/bin/sh\nCLEARCASE_STANDIN_STORE=" + store + " USER=jane exec " 
				+ new File("../stubs/scm/cleartool").getCanonicalPath() + " \"$@\"\n");
		wrapper.setExecutable(true);
		cleartool = wrapper.getPath();
		File wc = new File(folder.getRoot(), "dev");
		cleartool(folder.getRoot(), "mkvob", "-tag", "/vob");
		cleartool(folder.getRoot(), "mkview", "-snapshot", "-tag", "dev", wc.getPath());
		write(new File(wc, "cs"), "element * /main/LATEST\nload /vob\n");
		cleartool(wc, "setcs", "cs");
		write(new File(wc, "vob/a.txt"), "one\n");
		cleartool(wc, "mkelem", "-c", "first", "vob/a.txt");
		// The file stays checked out with new content, which is the local change the proof build
		// must find.
		cleartool(wc, "checkout", "-nc", "vob/a.txt");
		write(new File(wc, "vob/a.txt"), "two\n");

		ClearCaseRepository repository = open("/vob");
		NewSnapshotViewProvider.ProofBuildSupport proofBuild = new NewSnapshotViewProvider.ProofBuildSupport(
				(NewSnapshotViewProvider) repository.getViewProvider());
		proofBuild.setLocalViewRoot(wc.getPath());
		assertEquals(Collections.singletonList("/vob/a.txt"), proofBuild.getLocalChange(folder.newFolder("change")).getModifyPaths());
		proofBuild.buildFinished();
		// After buildFinished the file has been checked in, so version /main/2 holds the new
		// content.
		assertEquals("two", new ClearCaseSourceViewSupport(repository).readSourceByEdition("/vob/a.txt", "/main/2").get(0));
	}

	@Test(expected = QuickbuildException.class)
	public void wrongVobFailsWithCleartoolMessage() throws Exception {
		cleartool = new File("../stubs/scm/cleartool").getCanonicalPath();
		store = new File(folder.getRoot(), "store").getAbsolutePath();
		cleartool(folder.getRoot(), "mkvob", "-tag", "/vob");
		ClearCaseRepository repository = open("/missing");
		repository.checkoutByRevision(repository.getHeadRevision());
	}

}
