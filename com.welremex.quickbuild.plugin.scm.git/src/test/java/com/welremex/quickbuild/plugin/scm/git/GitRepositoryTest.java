package com.welremex.quickbuild.plugin.scm.git;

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
 * GitRepository against a local repository: checkout, changes, tag and source view.
 */
public class GitRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GitRepository open(String url) throws Exception {
		GitRepository repository = new GitRepository();
		repository.setName("git");
		repository.setFetchUrl(url);
		repository.setDestPath("src");
		repository.setBuild(ScmTestContext.open(new File(folder.getRoot(), "workspace"), GitPlugin.class, new GitPluginSetting()));
		return repository;
	}

	@Test
	public void checksOutFindsChangesTagsAndShowsSource() throws Exception {
		File origin = folder.newFolder("origin");
		run(origin, "git", "init", "-q", "-b", "master");
		run(origin, "git", "config", "user.name", "Jane Roe");
		run(origin, "git", "config", "user.email", "jane@example.com");
		write(new File(origin, "a.txt"), "one\n");
		run(origin, "git", "add", "a.txt");
		run(origin, "git", "commit", "-q", "-m", "first");

		GitRepository repository = open(origin.getAbsolutePath());
		GitRevision first = repository.getHeadRevision();
		repository.checkoutByRevision(first);
		assertTrue(new File(repository.getWorkingDir(), "a.txt").exists());
		assertEquals("Jane Roe", repository.getRevisionInfo(first).getCommitter());

		write(new File(origin, "a.txt"), "two\n");
		run(origin, "git", "commit", "-q", "-a", "-m", "second");
		repository = open(origin.getAbsolutePath());
		GitRevision second = repository.getHeadRevision();
		List<Changeset> changes = repository.getChangesBetween(first, second);
		assertEquals(1, changes.size());
		assertEquals("Jane Roe", changes.get(0).getUser());
		assertEquals("second", changes.get(0).getComment().trim());

		repository.labelOnRevision(second, "build-2", "build 2");
		assertEquals(second.getValue(), run(origin, "git", "rev-list", "-n1", "build-2").trim());
		assertEquals("two", new GitSourceViewSupport(repository).readSourceByEdition("a.txt", second.getValue()).get(0));
	}

	@Test
	public void proofBuildCollectsLocalCommitsAndPushesThem() throws Exception {
		File origin = new File(folder.getRoot(), "origin.git");
		run(folder.getRoot(), "git", "init", "-q", "--bare", "-b", "master", origin.getPath());
		File local = new File(folder.getRoot(), "local");
		run(folder.getRoot(), "git", "clone", "-q", origin.getPath(), local.getPath());
		run(local, "git", "checkout", "-q", "-b", "master");
		write(new File(local, "a.txt"), "one\n");
		run(local, "git", "add", "a.txt");
		run(local, "git", "-c", "user.name=Jane Roe", "-c", "user.email=jane@example.com", "commit", "-q", "-m", "first");
		run(local, "git", "push", "-q", "origin", "master");
		write(new File(local, "a.txt"), "two\n");
		run(local, "git", "-c", "user.name=Jane Roe", "-c", "user.email=jane@example.com", "commit", "-q", "-a", "-m", "local");

		GitRepository repository = open(origin.getAbsolutePath());
		GitProofBuildSupport proofBuild = new GitProofBuildSupport(repository);
		proofBuild.setLocalPath(local.getAbsolutePath());
		assertEquals(Collections.singletonList("a.txt"), proofBuild.getLocalChange(folder.newFolder("store")).getModifyPaths());
		proofBuild.buildFinished();
		assertEquals(run(local, "git", "rev-parse", "HEAD"), run(origin, "git", "rev-parse", "master"));

		// commits that reached the origin meanwhile are merged, and the merge is pushed
		File other = new File(folder.getRoot(), "other");
		run(folder.getRoot(), "git", "clone", "-q", origin.getPath(), other.getPath());
		write(new File(other, "b.txt"), "other\n");
		run(other, "git", "add", "b.txt");
		run(other, "git", "-c", "user.name=Joe", "-c", "user.email=joe@example.com", "commit", "-q", "-m", "other");
		run(other, "git", "push", "-q", "origin", "master");
		write(new File(local, "a.txt"), "three\n");
		run(local, "git", "-c", "user.name=Jane Roe", "-c", "user.email=jane@example.com", "commit", "-q", "-a", "-m", "local 2");
		proofBuild = new GitProofBuildSupport(repository);
		proofBuild.setLocalPath(local.getAbsolutePath());
		assertEquals(Collections.singletonList("a.txt"), proofBuild.getLocalChange(folder.newFolder("store2")).getModifyPaths());
		proofBuild.buildFinished();
		assertEquals(run(local, "git", "rev-parse", "HEAD"), run(origin, "git", "rev-parse", "master"));
	}

	@Test
	public void userNameAndPasswordArePercentEncodedInTheUrl() {
		assertEquals("https://jane%40corp:p%40ss%3A1%2F2%25%20x@host/repo.git",
				new GitUrl("https://host/repo.git", "jane@corp", "p@ss:1/2% x").toString());
	}

	@Test(expected = ScmException.class)
	public void wrongUrlFailsWithGitsMessage() throws Exception {
		open(new File(folder.getRoot(), "missing").getAbsolutePath()).getHeadRevision();
	}

}
