/*
 * Runs TfsRepository against a tf executable whose server is a directory in a temporary folder.
 * The checkin helper works in a workspace named "dev" mapped to $/proj, while the repository under
 * test uses its own workspace "qb" with one working folder for $/proj. The first test checks out,
 * checks in again, expects one changeset, labels and reads the file at the new changeset. The
 * second test expects a QuickbuildException whose message holds a given tf error code.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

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
 * TfsRepository against the tf stand-in: workspace and checkout, changes, label and source view.
 */
public class TfsRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test sets this before calling open, which passes it to the plugin setting.
	 */
	private String tf;

	private TfsRepository open(String server) throws Exception {
		TfsPluginSetting setting = new TfsPluginSetting();
		setting.setTfExePath(tf);
		TfsRepository repository = new TfsRepository();
		repository.setName("tfs");
		repository.setServerUrl(server);
		repository.setDestPath("src");
		// The workspace name "qb" keeps the repository's workspace apart from "dev", the one the
		// checkin helper uses.
		repository.setWorkspaceNameProvider(new SpecifiedWorkspaceName(repository, "qb"));
		WorkingFolder workingFolder = new WorkingFolder();
		workingFolder.setServerPath("$/proj");
		repository.setFolders(Collections.singletonList(workingFolder));
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), TFSPlugin.class, setting));
		return repository;
	}

	/**
	 * For "checkout" the file is checked out before it is edited; for "add" it is written first,
	 * since add needs the file to exist.
	 */
	private void checkin(File wc, String server, String action, String text, String comment) throws Exception {
		File file = new File(wc, "a.txt");
		if (action.equals("checkout"))
			run(wc, tf, action, "-server:" + server, "-workspace:dev", file.getPath());
		write(file, text);
		if (action.equals("add"))
			run(wc, tf, action, "-server:" + server, "-workspace:dev", file.getPath());
		// The login sets the user that the first test expects on the changeset.
		run(wc, tf, "checkin", "-server:" + server, "-workspace:dev", "-login:jane,secret", "-comment:" + comment);
	}

	@Test
	public void checksOutFindsChangesLabelsAndShowsSource() throws Exception {
		tf = new File("../stubs/scm/tf").getCanonicalPath();
		String server = new File(folder.getRoot(), "store").getAbsolutePath();
		File wc = folder.newFolder("wc");
		run(wc, tf, "init", "-server:" + server);
		run(wc, tf, "workspace", "-new", "-server:" + server, "dev");
		run(wc, tf, "workfold", "-map", "-server:" + server, "-workspace:dev", "$/proj", wc.getPath());
		checkin(wc, server, "add", "one\n", "first");

		TfsRepository repository = open(server);
		TfsRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getWorkingDir(), "a.txt").exists());

		checkin(wc, server, "checkout", "two\n", "second");
		TfsRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("jane", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		// The "L" prefix asks for the version by label, so the labelled file must hold the second
		// text.
		assertTrue(run(wc, tf, "view", "-server:" + server, "-version:Lbuild-2", "$/proj/a.txt").contains("two"));
		// readSourceByEdition adds "C" in front of the edition, so the text of second becomes a
		// changeset version.
		assertEquals("two", new TfsSourceViewSupport(repository).readSourceByEdition("$/proj/a.txt", second.toString()).get(0));
	}

	@Test
	public void wrongServerFailsWithTfMessage() throws Exception {
		tf = new File("../stubs/scm/tf").getCanonicalPath();
		// A try block is used instead of an expected exception so the message can be checked too.
		try {
			open(new File(folder.getRoot(), "missing").getAbsolutePath()).getHeadRevision();
			// AssertionError is an Error, so the catch below does not swallow it when no exception
			// was thrown.
			throw new AssertionError();
		} catch (QuickbuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TF31002"));
		}
	}

}
