/*
 * Tests the file system repository adapter over a plain temporary directory, where revisions are
 * timestamps. The tests set the file times around the revisions by hand, so a change falls between
 * two revisions no matter how fast the test runs.
 */
package com.welremex.quickbuild.plugin.scm.filesystem;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * FileSystemRepository over a plain directory: checkout copies it, changes come from file times.
 */
public class FileSystemRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileSystemRepository open(File src) throws Exception {
		FileSystemRepository repository = new FileSystemRepository();
		repository.setName("fs");
		repository.setSrcPath(src.getAbsolutePath());
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), FileSystemPlugin.class, null));
		return repository;
	}

	@Test
	public void checksOutFindsChangesAndShowsSource() throws Exception {
		File src = folder.newFolder("src");
		File file = new File(src, "a.txt");
		write(file, "one\n");
		FileSystemRepository repository = open(src);
		// The revision sits one second after the file's time, so a.txt is older than the revision
		// used for checkout.
		FileSystemRevision first = new FileSystemRevision(new Date(file.lastModified() + 1000));
		repository.checkoutByRevision(first);
		assertEquals("one\n", org.apache.commons.io.FileUtils.readFileToString(new File(repository.getDestDir(), "a.txt"), "UTF-8"));

		write(file, "two\n");
		// Setting the time by hand puts the rewrite after the first revision. For example, with a
		// file time T the first revision is T+1000, the file becomes T+2000 and the second
		// revision T+3000.
		file.setLastModified(first.getValue().getTime() + 1000);
		FileSystemRevision second = new FileSystemRevision(new Date(file.lastModified() + 1000));
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		String path = changes.get(0).getModifications().get(0).getPath();
		// Modifications carry the absolute source path, and getRepositoryPath maps the relative
		// "a.txt" back to that same path.
		assertEquals(file.getAbsolutePath(), path);
		String edition = changes.get(0).getModifications().get(0).getEdition();
		assertEquals("two", repository.getSourceViewSupport().readSourceByEdition(path, edition).get(0));
		assertEquals(path, repository.getSourceViewSupport().getRepositoryPath("a.txt"));
	}

	@Test(expected = QuickbuildException.class)
	public void missingDirectoryFailsCheckout() throws Exception {
		FileSystemRepository repository = open(new File(folder.getRoot(), "missing"));
		repository.checkoutByRevision(repository.getHeadRevision());
	}

}
