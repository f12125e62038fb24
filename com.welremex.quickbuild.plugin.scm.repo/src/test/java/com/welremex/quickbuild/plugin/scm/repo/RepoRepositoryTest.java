/*
 * Drives RepoRepository end to end over git repositories made fresh in a temporary folder, where a
 * manifest repository points at one project repository, so a checkout places that project under
 * its manifest path. The first test checks out, adds a commit, then expects one changeset whose
 * paths are relative to the repo root, a tag on the project's commit and the file text at the new
 * revision. The second test expects QuickbuildException when the manifest url names no repository.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.run;
import static com.welremex.quickbuild.plugin.scm.helper.ScmTestContext.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.scm.git.GitPlugin;
import com.welremex.quickbuild.plugin.scm.git.GitPluginSetting;
import com.welremex.quickbuild.plugin.scm.helper.ScmTestContext;
import com.welremex.quickbuild.repositorysupport.Changeset;

/**
 * RepoRepository with the repo stand-in over local git repositories: checkout, changes of each
 * project, tag and source view.
 */
public class RepoRepositoryTest {

	/**
	 * Each test gets a fresh root that is removed afterwards, so stores and workspaces never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both plugins are opened on the same workspace directory; only the result of the second call
	 * becomes the repository's build.
	 */
	private RepoRepository open(String manifestUrl) throws Exception {
		RepoPluginSetting setting = new RepoPluginSetting();
		// The canonical path makes the executable absolute, so commands run from other working
		// directories still find it.
		setting.setRepoExePath(new File("../stubs/scm/repo").getCanonicalPath());
		RepoRepository repository = new RepoRepository();
		repository.setName("repo");
		repository.setManifestUrl(manifestUrl);
		repository.setManifestBranch("master");
		repository.setDestPath("src");
		ScmTestContext.open(new File(folder.getRoot(), "workspace"), GitPlugin.class, new GitPluginSetting());
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), RepoPlugin.class, setting));
		return repository;
	}

	private void commit(File dir, String file, String text, String comment) throws Exception {
		write(new File(dir, file), text);
		run(dir, "git", "add", file);
		// Identity is passed with -c, so the commit works without a global git identity, and the
		// first test expects this user name on the changeset.
		run(dir, "git", "-c", "user.name=Jane Roe", "-c", "user.email=jane@example.com", "commit", "-q", "-m", comment);
	}

	@Test
	public void checksOutFindsChangesTagsAndShowsSource() throws Exception {
		File base = folder.newFolder("git");
		File project = new File(base, "app");
		File manifest = new File(base, "manifest");
		// The branch "master" matches the manifest branch set in open and the default revision in
		// the manifest.
		run(base, "git", "init", "-q", "-b", "master", project.getPath());
		run(base, "git", "init", "-q", "-b", "master", manifest.getPath());
		commit(project, "a.txt", "one\n", "first");
		// The remote fetches from the base directory, so project name "app" resolves to base/app,
		// while path "apps/app" places it in the working directory.
		commit(manifest, "default.xml", "<manifest><remote name='origin' fetch='" + base.getAbsolutePath() + "'/>"
				+ "<default remote='origin' revision='master'/><project name='app' path='apps/app'/></manifest>", "manifest");

		RepoRepository repository = open(manifest.getAbsolutePath());
		// Revisions are timestamps, so pauses of over one second keep the times of the commits and
		// head revisions apart.
		Thread.sleep(1100);
		assertTrue("a first build finds the repository quiet", repository.isQuietSince(new Date()));
		RepoRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getWorkingDir(), "apps/app/a.txt").exists());

		Thread.sleep(1100);
		commit(project, "a.txt", "two\n", "second");
		Thread.sleep(1100);
		RepoRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("Jane Roe", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());
		// The project path is prefixed: "apps/app" plus "/" plus "a.txt" gives "apps/app/a.txt".
		assertEquals("apps/app/a.txt", changes.get(0).getModifications().get(0).getPath());
		// The project name comes from the manifest's name attribute, not from its path.
		assertEquals("app", ((RepoModification) changes.get(0).getModifications().get(0)).getProjectName());

		repository.labelOnRevision(second, "build-2", "build 2");
		// rev-list -n1 resolves the tag to the commit it points at, which must equal the project's
		// HEAD.
		assertEquals(run(project, "git", "rev-parse", "HEAD"), run(project, "git", "rev-list", "-n1", "build-2"));
		assertEquals("two", new RepoSourceViewSupport(repository).readSourceByRevision("apps/app/a.txt", second).get(0));
	}

	@Test(expected = QuickbuildException.class)
	public void wrongManifestUrlFailsWithRepoMessage() throws Exception {
		// No repository exists at "missing", so getting the head revision or the checkout has to
		// raise QuickbuildException.
		RepoRepository repository = open(new File(folder.getRoot(), "missing").getAbsolutePath());
		repository.checkoutByRevision(repository.getHeadRevision());
	}

}
