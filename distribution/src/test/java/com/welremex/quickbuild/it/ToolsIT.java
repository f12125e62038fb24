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
 * install whose database password is the one bootstrap.Encrypt printed, and that copy starts with the configuration.
 */
public class ToolsIT {

	private static final int PORT = 8896;
	
	@Test
	public void backupRestoresIntoFreshInstall() throws Exception {
		TestServer server = TestServer.get();
		server.createConfiguration("backed-up", TestServer.commandStep("echo backed-up"));
		File target = new File("target").getAbsoluteFile();
		File backup = new File(target, "it-backup.zip");
		server.rest("POST", "/backup", "<com.welremex.quickbuild.web.page.administration.BackupNowOption><backupTo>" 
				+ backup + "</backupTo></com.welremex.quickbuild.web.page.administration.BackupNowOption>");
		
		File installDir = new File(target, "it-restore-install");
		assertEquals(0, new ProcessBuilder("rm", "-rf", installDir.getPath()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("cp", "-r", new File(target, "../../install").getCanonicalPath(), 
				installDir.getPath()).inheritIO().start().waitFor());
		Files.write(new File(installDir, "conf/node.properties").toPath(), ("\nport=" + PORT + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		String encrypted = tool(installDir, "Encrypt", "db-secret").trim();
		assertTrue(encrypted, encrypted.startsWith("Encrypted password: "));
		Files.write(new File(installDir, "conf/hibernate.properties").toPath(), ("\nhibernate.connection.encrypted_password="
				+ encrypted.substring(encrypted.indexOf(':') + 1).trim() + "\n").getBytes(StandardCharsets.UTF_8), 
				StandardOpenOption.APPEND);
		
		String output = tool(installDir, "Restore", backup.getPath());
		assertTrue(output, output.contains("Database restore completed successfully."));
		
		new File(installDir, "logs").mkdirs();
		Process restored = new ProcessBuilder("sh", "server.sh", "console").directory(new File(installDir, "bin"))
				.redirectErrorStream(true).redirectOutput(new File(installDir, "logs/console.log")).start();
		try {
			String configurations = null;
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
			assertTrue(String.valueOf(configurations), configurations != null && configurations.contains("<name>backed-up</name>"));
		} finally {
			restored.destroy();
			restored.waitFor();
		}
	}
	
	private static String tool(File installDir, String tool, String argument) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", 
				"../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*",
				"-Dguice_custom_class_loading=OFF", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"com.welremex.quickbuild.bootstrap." + tool, argument));
		Process process = new ProcessBuilder(command).directory(new File(installDir, "bin")).redirectErrorStream(true).start();
		String output = TestServer.read(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
		return output;
	}
	
}
