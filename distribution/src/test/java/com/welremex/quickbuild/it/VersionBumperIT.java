package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * The version bumper and updater: after a baseline build, a commit to one of two Maven modules makes the next
 * build's Bump Plugin Versions step raise that module's version in its pom and push the change to the repository;
 * the build's Artifact Versions tab lists the new version.
 */
public class VersionBumperIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String git(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 5];
		System.arraycopy(new String[]{"git", "-c", "user.name=Jane Roe", "-c", "user.email=jane@example.com"}, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = TestServer.read(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
		return output;
	}
	
	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
	
	/** A bare repository "origin.git" with a clone "work" holding the given files (path, content, ...) pushed. */
	private File[] repository(String... pathsAndContents) throws Exception {
		File origin = folder.newFolder("origin.git"), work = new File(folder.getRoot(), "work");
		git(origin, "init", "-q", "--bare", "-b", "master");
		git(folder.getRoot(), "clone", "-q", origin.getPath(), work.getPath());
		commit(work, "first", pathsAndContents);
		return new File[]{origin, work};
	}
	
	private static void commit(File work, String message, String... pathsAndContents) throws Exception {
		for (int i=0; i<pathsAndContents.length; i+=2)
			write(new File(work, pathsAndContents[i]), pathsAndContents[i+1]);
		git(work, "add", ".");
		git(work, "commit", "-q", "-m", message);
		git(work, "push", "-q", "origin", "master");
	}
	
	/** A configuration checking out the repository into the workspace dir "dest" (steps: checkout, then the given). */
	private static long configuration(TestServer server, String name, File origin, String dest, String... steps) 
			throws Exception {
		String[] names = new String[steps.length + 1];
		names[0] = "checkout";
		for (int i=0; i<steps.length; i++)
			names[i+1] = TestServer.between(steps[i], "<name>", "</name>");
		String[] all = new String[steps.length + 2];
		all[0] = TestServer.compositeStep("SequentialStep", "master", names);
		all[1] = BuilderIT.step("com.welremex.quickbuild.repositorysupport.CheckoutStep", "0.15.0.1", "checkout",
				"<repositoryName>src</repositoryName>");
		System.arraycopy(steps, 0, all, 2, steps.length);
		long configuration = server.createConfiguration(name, all);
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace(
				"<repositoryDOMs/>", "<repositoryDOMs><entry><string>src</string><com.welremex.quickbuild.plugin.scm.git."
				+ "GitRepository version=\"0.4.0.1\"><name>src</name><inheritable>true</inheritable><quietPeriod>0"
				+ "</quietPeriod><userMapping class=\"com.welremex.quickbuild.setting.repository.usermapping.SameNameMapping\"/>"
				+ "<fetchUrl>" + origin.getPath() + "</fetchUrl><destPath>" + dest + "</destPath><userSchema>Author Name"
				+ "</userSchema><enableSubmodule>false</enableSubmodule><referenceRepoPath></referenceRepoPath>"
				+ "</com.welremex.quickbuild.plugin.scm.git.GitRepository></entry></repositoryDOMs>"));
		return configuration;
	}
	
	private static String successfulLog(TestServer server, long configuration) throws Exception {
		long build = server.runBuild(configuration);
		String log = server.call("GET", "/download/" + build + "/log", null, null);
		assertEquals(log, "SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
		return build + "\n" + log;
	}
	
	@Test
	public void changedModuleIsBumpedAndCommitted() throws Exception {
		TestServer server = TestServer.get();
		String project = "<project><modelVersion>4.0.0</modelVersion><groupId>org.example.bump</groupId>";
		File[] repository = repository("a/pom.xml", project + "<artifactId>mod-a</artifactId><version>1.0.0</version></project>",
				"b/pom.xml", project + "<artifactId>mod-b</artifactId><version>1.0.0</version></project>");
		File origin = repository[0];
		long configuration = configuration(server, "bumper", origin, "src", BuilderIT.step("com.welremex.quickbuild.plugin."
				+ "versionbumper.BumpVersionStep", "0.15.0", "bump", "<pomPatterns>src/*/pom.xml</pomPatterns>"));
		try {
			successfulLog(server, configuration);
			commit(repository[1], "change a", "a/notes.txt", "changed\n");
			long build = Long.parseLong(successfulLog(server, configuration).split("\n")[0]);
			assertEquals("Version bumped by QuickBuild.", git(origin, "log", "-1", "--format=%s").trim());
			String pomA = git(origin, "show", "master:a/pom.xml"), pomB = git(origin, "show", "master:b/pom.xml");
			assertTrue(pomA, pomA.contains("<version>1.0.1</version>"));
			assertTrue(pomB, pomB.contains("<version>1.0.0</version>"));
			
			WebUiIT.signIn(server);
			String versions = Page.open(server.url + "/build/" + build + "/artifact_versions").html.replaceAll("\\s+", " ");
			assertTrue(versions, versions.contains("org.example.bump:mod-a</span> </td><td> <span>1.0.1<"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	/** The version updater's step raises the Bundle-Version of the plugin folders the build's changes touch. */
	@Test
	public void changedPluginManifestVersionIsIncreased() throws Exception {
		TestServer server = TestServer.get();
		String foo = "com.welremex.quickbuild.foo/META-INF/MANIFEST.MF", bar = "com.welremex.quickbuild.bar/META-INF/MANIFEST.MF";
		String baz = "com.welremex.quickbuild.baz/META-INF/MANIFEST.MF";
		File[] repository = repository(foo, "Bundle-Name: foo\nBundle-Version: 1.2.9\n", bar, "Bundle-Version: 3.0.0\n",
				baz, "Bundle-Version: 2.0.1.v20240101\n");
		long configuration = configuration(server, "updater", repository[0], "", 
				BuilderIT.step("com.welremex.quickbuild.plugin.versionupdater.IncreaseVersionStep", "0.15.0", "increase", ""),
				TestServer.commandStep("show", "cat " + foo + " " + bar + " " + baz));
		try {
			successfulLog(server, configuration);
			commit(repository[1], "change foo", "com.welremex.quickbuild.foo/Foo.java", "class Foo {}\n",
					"com.welremex.quickbuild.baz/Baz.java", "class Baz {}\n");
			String log = successfulLog(server, configuration);
			assertTrue(log, log.contains("Bundle-Version: 1.2.10") && log.contains("Bundle-Version: 3.0.0"));
			assertTrue(log, log.contains("Bundle-Version: 2.0.2.v20240101"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
}
