package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * The builder plugins: each step runs its tool (Ant, Maven and Rake from the system; NAnt, MSBuild, devenv and
 * xcodebuild through the stand-ins in stubs/tools, set in the plugins' settings) on a small project, logs the
 * tool's output through the plugin's parsing and succeeds; the same step on a project whose build breaks fails.
 */
public class BuilderIT {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	
	private static TestServer server;
	
	private static final String XML_OK = "<project default=\"build\"><target name=\"build\"><echo message=\"NAME-ok\"/>"
			+ "<exec command=\"echo from-exec\"/></target></project>";
	
	private static final String XML_BROKEN = "<project default=\"build\"><target name=\"build\">"
			+ "<exec command=\"sh -c 'echo NAME-bad; exit 2'\"/></target></project>";
	
	@BeforeClass
	public static void setUp() throws Exception {
		server = TestServer.get();
		WebUiIT.signIn(server);
		String tools = new File("../stubs/tools").getCanonicalPath();
		for (String[] each: new String[][]{{"NAnt Builder", "nant"}, {"MSBuild Builder", "msbuild"}, 
				{"Devenv Builder", "devenv"}, {"Xcode Builder", "xcodebuild"}})
			pluginSetting(server, each[0], "input", tools + "/" + each[1]);
		for (String each: new String[]{"nant", "msbuild", "devenv", "xcode"}) {
			write("ok/" + each + ".xml", XML_OK.replace("NAME", each));
			write("broken/" + each + ".xml", XML_BROKEN.replace("NAME", each));
		}
		write("ok/ant.xml", "<project default=\"build\"><target name=\"build\"><echo message=\"ant-ok\"/></target></project>");
		write("broken/ant.xml", "<project default=\"build\"><target name=\"build\"><fail message=\"ant-bad\"/></target></project>");
		write("ok/Rakefile", "task :default do\n  puts 'rake-ok'\nend\n");
		write("broken/Rakefile", "task :default do\n  exit 3\nend\n");
		String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>org.example.two</groupId>";
		write("ok/pom.xml", pom + "<artifactId>parent</artifactId><version>2.3.4</version><packaging>pom</packaging>"
				+ "<modules><module>a</module><module>b</module></modules></project>");
		for (String each: new String[]{"a", "b"})
			write("ok/" + each + "/pom.xml", pom.replace("<groupId>org.example.two</groupId>", "<parent><groupId>"
					+ "org.example.two</groupId><artifactId>parent</artifactId><version>2.3.4</version></parent>")
					+ "<artifactId>mod-" + each + "</artifactId></project>");
		write("broken/pom.xml", pom + "<artifactId>broken</artifactId><version>1</version><packaging>none</packaging></project>");
	}
	
	/** XML of a step of the given class and version with the common step settings and its own fields. */
	static String step(String element, String version, String name, String fields) {
		return "<" + element + " version=\"" + version + "\"><name>" + name + "</name>" + TestServer.commandStep("")
				.replaceAll("^.*?</name>|<environmentVariables/>.*$", "") + fields + "</" + element + ">";
	}
	
	/** Saves the setting of the named plugin through its configure page (name endings and values of its fields). */
	static void pluginSetting(TestServer server, String plugin, String... fields) throws IOException {
		Page page = Page.open(server.url + "/administration/plugins");
		String row = page.html.substring(page.html.indexOf("<td>" + plugin + "</td>"));
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page.url), 
				TestServer.between(row, "<a href=\"", "\">configure</a>").replace("&amp;", "&")).openConnection();
		String html = TestServer.read(connection.getInputStream());
		// the URL after Wicket's redirect, which the form's action is relative to
		String saved = WebUiIT.post(new Page(connection.getURL().toString(), html), fields).html;
		assertTrue(saved, saved.contains("Settings have been saved."));
	}
	
	private static void write(String path, String content) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Builds a configuration whose master step is the given builder step on the "ok" project, checks its status
	 * and log, then the same step on the "broken" project; returns the good build's log and the configuration's XML.
	 */
	private String[] check(String stepClass, String version, String fields, String... inLog) throws Exception {
		long configuration = server.createConfiguration(stepClass.replace('.', '-'), step("com.welremex.quickbuild.plugin."
				+ "builder." + stepClass, version, "master", fields.replace("DIR", folder.getRoot() + "/ok")));
		try {
			long build = server.runBuild(configuration);
			String log = server.call("GET", "/download/" + build + "/log", null, null);
			assertEquals(log, "SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			for (String each: inLog)
				assertTrue(log, log.contains(each));
			String saved = server.rest("GET", "/configurations/" + configuration, null);
			server.rest("POST", "/configurations", saved.replace(folder.getRoot() + "/ok", folder.getRoot() + "/broken"));
			build = server.runBuild(configuration);
			assertEquals("FAILED", server.rest("GET", "/builds/" + build + "/status", null).trim());
			return new String[]{log, saved};
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	@Test
	public void ant() throws Exception {
		check("ant.AntBuildStep", "0.15.2", "<buildScriptPath>DIR/ant.xml</buildScriptPath><buildProperties/><environments/>",
				"[echo] ant-ok", "BUILD SUCCESSFUL");
	}

	/** A non-zero exit code fails the step even when rake prints no failure text. */
	@Test
	public void rake() throws Exception {
		check("rake.RakeBuildStep", "0.15.2", "<buildScriptPath>DIR/Rakefile</buildScriptPath><buildProperties/>"
				+ "<environments/>", "rake-ok");
	}
	
	/** The two-module project's Gavs are kept in the configuration's data and its version becomes the build's. */
	@Test
	public void maven() throws Exception {
		String saved = check("maven.MavenBuildStep", "0.15.3", "<workingPath>DIR</workingPath><goals>validate</goals>"
				+ "<buildProperties/><environments/><syncBuildVersion>true</syncBuildVersion>", "mod-b")[1];
		assertTrue(saved, saved.contains("<artifactId>mod-a</artifactId>\n          <version>2.3.4</version>"));
		assertTrue(saved, saved.contains("<artifactId>mod-b</artifactId>"));
	}
	
	/** NAnt's step needs the BUILD SUCCEEDED line as well as a zero exit code. */
	@Test
	public void nant() throws Exception {
		check("nant.NAntBuildStep", "0.15.2", "<buildScriptPath>DIR/nant.xml</buildScriptPath><buildProperties/>"
				+ "<environments/>", "[echo] nant-ok", "[exec] from-exec", "BUILD SUCCEEDED");
	}
	
	/** The QuickBuild logger's QB_LOGEVENT marker lines set the level of the lines after them and are not logged. */
	@Test
	public void msbuild() throws Exception {
		String log = check("msbuild.MSBuildStep", "0.15.1", "<projectFile>DIR/msbuild.xml</projectFile><properties/><environments/>"
				+ "<useSystemLogger>false</useSystemLogger>", "msbuild-ok", "from-exec", "Build succeeded.")[0];
		assertFalse(log, log.contains("QB_LOGEVENT"));
	}
	
	@Test
	public void devenv() throws Exception {
		check("devenv.DevenvStep", "0.15.0", "<project>DIR/devenv.xml</project><buildType>Build</buildType><environments/>",
				"1>devenv-ok", "1 succeeded or up-to-date, 0 failed");
	}
	
	/** The last block of xcodebuild's output, which no blank line follows, is logged too. */
	@Test
	public void xcode() throws Exception {
		check("xcode.XcodeStep", "0.15.0", "<project>DIR/xcode.xml</project><buildActions>build</buildActions>",
				"=== BUILD TARGET build OF PROJECT xcode", "xcode-ok", "** BUILD SUCCEEDED **");
	}
	
}
