/*
 * Exercises the bootstrap command-line tools on fresh copies of the built install, each set to a
 * port four below the shared server's. tool() runs a bootstrap class with the copy's bin directory
 * as working directory and returns its merged output after asserting exit code 0; upgrade() does
 * the same for bin/upgrade.sh and feeds it standard input. The backup test takes its zip from the
 * shared server over REST and then starts the restored copy itself. The upgrade test writes a 1.x
 * folder by hand, upgrades it into one copy, and then uses that copy as the target of a second
 * upgrade.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The command-line tools: a backup made through REST is restored by bootstrap.Restore into a fresh copy of the
 * install whose database password is the one bootstrap.Encrypt printed, and that copy starts with the configuration;
 * a hand-written 1.x backup goes through bin/upgrade.sh into a fresh copy, which the Bootstrap sub-commands of
 * bootstrap.Upgrade then read.
 */
public class ToolsIT {

	/**
	 * With the default it.port of 8899 this is 8895, clear of 8899 and 8898, the two ports
	 * TestServer uses.
	 */
	private static final int PORT = Integer.getInteger("it.port", 8899) - 4;
	
	@Test
	public void backupRestoresIntoFreshInstall() throws Exception {
		TestServer server = TestServer.get();
		// The restored copy must later list this configuration, which is how the test tells that
		// the restore carried data over.
		server.createConfiguration("backed-up", TestServer.commandStep("echo backed-up"));
		File target = new File("target").getAbsoluteFile();
		File backup = new File(target, "it-backup.zip");
		// The backup path is absolute under target, so the same File can be handed to Restore
		// afterwards.
		server.rest("POST", "/backup", "<com.welremex.quickbuild.web.page.administration.BackupNowOption><backupTo>" 
				+ backup + "</backupTo></com.welremex.quickbuild.web.page.administration.BackupNowOption>");
		
		File installDir = install(target, "it-restore-install");
		// Encrypt prints a line starting with 'Encrypted password: '; the text after the first
		// colon is appended as hibernate.connection.encrypted_password. The leading newline puts
		// it on a line of its own even when the file has no final newline.
		String encrypted = tool(installDir, "Encrypt", "db-secret").trim();
		assertTrue(encrypted, encrypted.startsWith("Encrypted password: "));
		Files.write(new File(installDir, "conf/hibernate.properties").toPath(), ("\nhibernate.connection.encrypted_password="
				+ encrypted.substring(encrypted.indexOf(':') + 1).trim() + "\n").getBytes(StandardCharsets.UTF_8), 
				StandardOpenOption.APPEND);
		
		// Restore runs inside the copy whose conf now holds that password, and its output must
		// report success.
		String output = tool(installDir, "Restore", backup.getPath());
		assertTrue(output, output.contains("Database restore completed successfully."));
		
		new File(installDir, "logs").mkdirs();
		// The restored copy is started through bin/server.sh console, with its output going to
		// logs/console.log, which is why logs was created first.
		Process restored = new ProcessBuilder("sh", "server.sh", "console").directory(new File(installDir, "bin"))
				.redirectErrorStream(true).redirectOutput(new File(installDir, "logs/console.log")).start();
		try {
			String configurations = null;
			// Polls every 500 ms, at most 360 times (about three minutes). A refused connection or
			// an error status throws IOException from getInputStream, and that only means another
			// try.
			for (int i=0; i<360 && configurations == null; i++) {
				Thread.sleep(500);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT 
							+ "/rest/configurations?parent_id=1").openConnection();
					connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(TestServer.ADMIN + ":" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8)));
					configurations = TestServer.read(connection.getInputStream());
				} catch (IOException e) {
					// not started yet
				}
			}
			// configurations is still null after a timeout; String.valueOf turns that into the
			// text null for the failure message.
			assertTrue(String.valueOf(configurations), configurations != null && configurations.contains("<name>backed-up</name>"));
		} finally {
			// waitFor after destroy makes sure the restored server has ended before the test
			// returns.
			restored.destroy();
			restored.waitFor();
		}
	}
	
	@Test
	public void qb1BackupUpgradesIntoUsersAndConfigurations() throws Exception {
		File target = new File("target").getAbsoluteFile();
		File installDir = install(target, "it-upgrade-install");
		File qb1Dir = new File(target, "it-qb1"), storage = new File(target, "it-qb1-storage");
		File data = new File(target, "it-qb1-data");
		// Removes leftovers of an earlier run, so the 1.x folder, its storage and the export
		// folder start empty.
		assertEquals(0, new ProcessBuilder("rm", "-rf", qb1Dir.getPath(), storage.getPath(), data.getPath()).start().waitFor());
		assertTrue(qb1Dir.mkdirs() && storage.mkdirs() && data.mkdirs());
		Files.write(new File(qb1Dir, "productInfo.properties").toPath(), "version=1.1\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(qb1Dir, "config.properties").toPath(), "admin.password=pw\n".getBytes(StandardCharsets.UTF_8));
		// Encrypt's output is trimmed, and substring(20) drops the 20 characters of 'Encrypted
		// password: ', leaving only the encrypted text to serve as the metaData element.
		String metaData = tool(installDir, "Encrypt", "<MetaData><systemSetting/></MetaData>").trim().substring(20);
		StringBuilder xml = new StringBuilder("<DataCollection><metaData>" + metaData + "</metaData><configurations>");
		// Each string supplies the text from the id to the name, so one template yields
		// configuration 1 named root and configuration 2 named from-1.x, both with parent 1.
		for (String each: new String[] {"1</id><name>root", "2</id><name>from-1.x"}) {
			xml.append("<com.welremex.quickbuild.model.ConfigurationFacade><id>" + each + "</name><parent>1</parent>"
					+ "<logLevel>normal</logLevel><configurationSpecificCheckoutsDir/><status>failed</status>"
					+ "<schedule class='com.welremex.quickbuild.schedule.ManualScheduleFacade'/><statusDate>2008-03-01 "
					+ "10:20:30.0 UTC</statusDate><buildCleanupStrategy class='com.welremex.quickbuild.buildcleanupstrategy."
					+ "DoNotCleanupBuildFacade'/><repositories/><builders/><notifiers/><steps/><promoteDestinations/>"
					+ "<variables/></com.welremex.quickbuild.model.ConfigurationFacade>");
		}
		xml.append("</configurations><users><com.welremex.quickbuild.model.UserFacade><id>1</id><name>admin</name>"
				+ "</com.welremex.quickbuild.model.UserFacade><com.welremex.quickbuild.model.UserFacade><id>2</id>"
				+ "<name>jane</name><fullName>Jane Roe</fullName></com.welremex.quickbuild.model.UserFacade></users>");
		// The remaining collections are written as empty elements.
		for (String each: "groups authenticators builds configurationAuthorizations userGroupRelations buildSubscriptions"
				.split(" "))
			xml.append("<" + each + "/>");
		Files.write(new File(qb1Dir, "backup.xml").toPath(), (xml + "</DataCollection>").getBytes(StandardCharsets.UTF_8));
		
		// The storage path and a newline are written to upgrade.sh's standard input, and the
		// output must report a completed migration.
		String output = upgrade(installDir, qb1Dir, storage.getPath() + "\n");
		assertTrue(output, output.contains("Migration completed successfully."));
		
		// check_app_version prints 'app version: X'; between cuts X up to the newline, and
		// check_db_version on the upgraded copy must report the same version.
		String appVersion = TestServer.between(tool(installDir, "Bootstrap", "check_app_version"), "app version: ", "\n");
		output = tool(installDir, "Bootstrap", "check_db_version", installDir.getPath());
		assertTrue(output, output.contains("db version: " + appVersion));
		// export writes the data into the data folder, and the Users.xml and Configurations.xml it
		// leaves there are read next.
		tool(installDir, "Bootstrap", "export", installDir.getPath(), data.getPath());
		String users = new String(Files.readAllBytes(new File(data, "Users.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(users, users.contains("<fullName>Jane Roe</fullName>"));
		String configurations = new String(Files.readAllBytes(new File(data, "Configurations.xml").toPath()), 
				StandardCharsets.UTF_8);
		assertTrue(configurations, configurations.contains("<name>from-1.x</name>"));
		
		// the install that now holds the 1.x data is upgraded in place from another copy
		output = upgrade(install(target, "it-upgrade-new"), installDir, "");
		assertTrue(output, output.contains("Successfully upgraded " + installDir.getPath()));
	}
	
	/**
	 * Runs bin/upgrade.sh with the folder to upgrade as its argument. The input is written and the
	 * stream closed before any output is read, so a later read by the script sees end of file.
	 */
	private static String upgrade(File installDir, File upgradeDir, String input) throws Exception {
		Process upgrade = new ProcessBuilder("sh", "upgrade.sh", upgradeDir.getPath()).directory(new File(installDir, "bin"))
				.redirectErrorStream(true).start();
		upgrade.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		upgrade.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe while the
		// test waits for it.
		String output = TestServer.read(upgrade.getInputStream());
		assertEquals(output, 0, upgrade.waitFor());
		return output;
	}
	
	/**
	 * Deletes and re-copies ../../install under target/name, removes sampledb and logs from the
	 * copy, and appends a port line after a newline instead of editing the existing one.
	 */
	private static File install(File target, String name) throws Exception {
		File installDir = new File(target, name);
		assertEquals(0, new ProcessBuilder("rm", "-rf", installDir.getPath()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("cp", "-r", new File(target, "../../install").getCanonicalPath(), 
				installDir.getPath()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("rm", "-rf", "sampledb", "logs").directory(installDir).start().waitFor());
		Files.write(new File(installDir, "conf/node.properties").toPath(), ("\nport=" + PORT + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		return installDir;
	}
	
	/**
	 * Runs com.welremex.quickbuild.bootstrap.<tool> with a classpath relative to the copy's bin
	 * directory and stderr merged into the output. A non-zero exit fails the test, with that
	 * output as the message.
	 */
	private static String tool(File installDir, String tool, String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", 
				"../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*",
				"-Dguice_custom_class_loading=OFF", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"com.welremex.quickbuild.bootstrap." + tool));
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command).directory(new File(installDir, "bin")).redirectErrorStream(true).start();
		String output = TestServer.read(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
		return output;
	}
	
}
