package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * The notifiers: a failed build of a configuration that notifies the admin through email and the tray monitor sends
 * a mail (to a small SMTP sink in this test) naming the configuration and the status, and the passive notifier lists
 * the build in the admin's /rest/notifications feed; the MSN and Jabber notifiers' messages reach their servers; a node
 * alert reaches the notifiers the admin's alarms name.
 */
public class NotifierIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Accepts SMTP sessions on a free port and queues each message's data. */
	private static BlockingQueue<String> smtpSink(final ServerSocket socket) {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		Thread thread = new Thread() {
			public void run() {
				while (true) {
					try (Socket client = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(client.getOutputStream(), true);
						out.print("220 sink\r\n");
						out.flush();
						StringBuilder data = null;
						for (String line; (line = in.readLine()) != null; ) {
							if (data != null && line.equals(".")) {
								messages.add(data.toString());
								data = null;
								out.print("250 queued\r\n");
							} else if (data != null) {
								data.append(line).append("\n");
								continue;
							} else if (line.toUpperCase().startsWith("DATA")) {
								data = new StringBuilder();
								out.print("354 go on\r\n");
							} else if (line.toUpperCase().startsWith("QUIT")) {
								out.print("221 bye\r\n");
								out.flush();
								break;
							} else {
								out.print("250 ok\r\n");
							}
							out.flush();
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return messages;
	}
	
	/** Signs in as the admin and points the server's email setting at an SMTP sink on the socket; returns its queue. */
	private static BlockingQueue<String> mailSink(TestServer server, ServerSocket socket) throws Exception {
		BlockingQueue<String> mails = smtpSink(socket);
		WebUiIT.signIn(server);
		Page page = Page.open(server.url + "/administration");
		page = new Page(page.url, page.html.substring(page.html.lastIndexOf("<form", page.html.indexOf("name=\"disable\""))));
		String answer = WebUiIT.post(page, "properties:0:editor:editor:wrapper:input", "localhost", 
				"properties:1:editor:editor:wrapper:input", String.valueOf(socket.getLocalPort()), "save", "Save").html;
		assertTrue(answer, answer.contains("Email setting has been saved."));
		return mails;
	}
	
	/** Puts the admin's setting of a notifier plugin (class under plugin.notifier, with its fields) through REST. */
	private static void adminSetting(TestServer server, String settingClass, String fields) throws Exception {
		String element = "com.welremex.quickbuild.plugin.notifier." + settingClass;
		String entry = "<entry><string>" + element.substring(0, element.lastIndexOf('.')) + "</string><" + element 
				+ " version=\"0.0\">" + fields + "</" + element + "></entry>";
		server.rest("POST", "/users", server.rest("GET", "/users/1", null).replace("<pluginSettingDOMs/>", 
				"<pluginSettingDOMs></pluginSettingDOMs>").replace("</pluginSettingDOMs>", entry + "</pluginSettingDOMs>"));
	}
	
	/** Creates a configuration whose build fails and notifies the admin through the notifiers ("+name": one more receiver). */
	private static long failingConfiguration(TestServer server, String name, String... notifiers) throws Exception {
		String notifications = "", receivers = "<string>admin</string>";
		for (String notifier: notifiers)
			if (notifier.startsWith("+"))
				receivers += "<string>" + notifier.substring(1) + "</string>";
		for (String notifier: notifiers)
			if (!notifier.startsWith("+"))
				notifications += "<com.welremex.quickbuild.setting.configuration.notification.Notification><receivers>"
					+ receivers + "</receivers><inheritable>true</inheritable><notifier>" + notifier + "</notifier>"
					+ "<condition class=\"com.welremex.quickbuild.setting.configuration.notification.IfBuildIsFailed\"/>"
					+ "</com.welremex.quickbuild.setting.configuration.notification.Notification>";
		long configuration = server.createConfiguration(name, TestServer.commandStep("sh -c 'exit 1'"));
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null)
				.replace("<notifications/>", "<notifications>" + notifications + "</notifications>"));
		return configuration;
	}
	
	@Test
	public void failedBuildIsMailedAndListedForTheTray() throws Exception {
		TestServer server = TestServer.get();
		ServerSocket socket = new ServerSocket(0);
		BlockingQueue<String> mails = mailSink(server, socket);
		
		// a user without an e-mail address gets no mail, and the others still get theirs
		long user = Long.parseLong(server.rest("POST", "/users", "<com.welremex.quickbuild.model.User><name>nomail</name>"
				+ "<fullName>No Mail</fullName><password>x</password><pluginSettingDOMs/></com.welremex.quickbuild.model.User>").trim());
		long configuration = failingConfiguration(server, "notified", "+nomail", "Email", "Tray Monitor &amp; IDE Plugins");
		try {
			long build = server.runBuild(configuration);
			assertEquals("FAILED", server.rest("GET", "/builds/" + build + "/status", null).trim());
			
			String mail = mails.poll(60, TimeUnit.SECONDS);
			assertTrue(String.valueOf(mail), mail != null && mail.contains("notified") && mail.toLowerCase().contains("failed"));
			assertTrue(mail, mail.contains("admin@localhost"));
			assertEquals(null, mails.poll(2, TimeUnit.SECONDS));
			String feed = server.rest("GET", "/notifications", null);
			assertTrue(feed, feed.contains("<id>" + build + "</id>"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
			server.rest("DELETE", "/users/" + user, null);
			socket.close();
		}
	}
	
	/** The stand-in messenger server with the accounts qb@msn (sender) and admin@msn. */
	private static Process messenger(TestServer server) throws IOException {
		return new ProcessBuilder("java", "-cp", new File(server.installDir, 
				"plugins/com.welremex.quickbuild.libs/quickbuild-stubs.jar").getPath(), "net.sf.jml.impl.MessengerServer", 
				"1863", "qb@msn=pw", "admin@msn=pw2").redirectErrorStream(true).start();
	}
	
	/** Once the messenger server (its output given) listens, sets its sender and the admin's account on the server. */
	private static void messengerSettings(TestServer server, BufferedReader out) throws Exception {
		assertTrue(out.readLine().contains("listening"));
		WebUiIT.signIn(server);
		BuilderIT.pluginSetting(server, "MSN Notifier", "properties:0:editor:editor:wrapper:input", "qb@msn", 
				"properties:1:editor:editor:input", "pw");
		adminSetting(server, "msn.MsnUserSetting", "<msnAccount>admin@msn</msnAccount>");
	}
	
	/** The MSN notifier sends the message through the JML stand-in to the stand-in messenger server, which prints it. */
	@Test
	public void failedBuildIsSentThroughMsn() throws Exception {
		TestServer server = TestServer.get();
		Process messenger = messenger(server);
		BufferedReader out = new BufferedReader(new InputStreamReader(messenger.getInputStream(), StandardCharsets.UTF_8));
		long configuration = 0;
		try {
			messengerSettings(server, out);
			configuration = failingConfiguration(server, "messaged", "MSN Messenger");
			long build = server.runBuild(configuration);
			String line = out.readLine();
			assertTrue(line, line.startsWith("qb@msn -> admin@msn: ") && line.contains("root/messaged") 
					&& line.contains("FAILED") && line.contains("/build/" + build));
		} finally {
			messenger.destroy();
			messenger.waitFor();
			if (configuration != 0)
				server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	/**
	 * A node alert goes to the users whose alarms name a notifier: the admin's alarms (which no page edits: a script step
	 * saves them and raises the alert) bring it by mail, through MSN and into the tray monitor's feed.
	 */
	@Test
	public void alertReachesTheAlarmedChannels() throws Exception {
		TestServer server = TestServer.get();
		ServerSocket socket = new ServerSocket(0);
		BlockingQueue<String> mails = mailSink(server, socket);
		Process messenger = messenger(server);
		BufferedReader out = new BufferedReader(new InputStreamReader(messenger.getInputStream(), StandardCharsets.UTF_8));
		String manager = "com.welremex.quickbuild.entitymanager.", alarms = manager + "AlarmManager.instance";
		long alerting = server.createConfiguration("alerting", TestServer.commandStep("echo ${groovy:\nfor (notifier in "
				+ "['Email', 'MSN Messenger', 'Tray Monitor & IDE Plugins']) {\ndef alarm = new com.welremex.quickbuild.model.Alarm()\n"
				+ "alarm.user = " + manager + "UserManager.instance.get('admin')\nalarm.notifier = notifier\n" + alarms 
				+ ".save(alarm)\n\\}\n" + manager + "AlertManager.instance.alert(com.welremex.quickbuild.model.Alert.of("
				+ "'Disk nearly full', 'only 1% left'))\n}"));
		long unalarming = server.createConfiguration("unalarming", TestServer.commandStep("echo ${groovy:\nfor (alarm in " 
				+ alarms + ".getAll()) " + alarms + ".delete(alarm)\n}"));
		try {
			messengerSettings(server, out);
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + server.runBuild(alerting) + "/status", null).trim());
			String mail = mails.poll(60, TimeUnit.SECONDS);
			assertTrue(String.valueOf(mail), mail != null && mail.contains("Disk nearly full") && mail.contains("only 1% left"));
			String line = out.readLine();
			assertTrue(line, line.startsWith("qb@msn -> admin@msn: Alert [Disk nearly full]"));
			String feed = "";
			for (int i=0; i<60 && !feed.contains("<subject>Disk nearly full</subject>"); i++, Thread.sleep(500))
				feed = server.rest("GET", "/notifications2", null);
			assertTrue(feed, feed.contains("<subject>Disk nearly full</subject>"));
		} finally {
			server.runBuild(unalarming);
			server.rest("DELETE", "/configurations/" + alerting, null);
			server.rest("DELETE", "/configurations/" + unalarming, null);
			messenger.destroy();
			messenger.waitFor();
			socket.close();
		}
	}
	
	private static boolean prosodyListens(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/** The Jabber notifier logs in to an XMPP server (prosody, started here) and sends the message to the admin's account. */
	@Test
	public void failedBuildIsSentThroughJabber() throws Exception {
		TestServer server = TestServer.get();
		File dir = folder.newFolder("xmpp");
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File config = new File(dir, "prosody.cfg.lua");
		Files.write(config.toPath(), ("run_as_root = true\npidfile = \"" + dir + "/prosody.pid\"\ndata_path = \"" + dir 
				+ "\"\nc2s_ports = { " + port + " }\ns2s_ports = { }\nmodules_enabled = { \"roster\"; \"saslauth\"; "
				+ "\"offline\"; }\nmodules_disabled = { \"s2s\"; \"tls\"; }\nauthentication = \"internal_plain\"\n"
				+ "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nlog = { info = \"" + dir 
				+ "/prosody.log\" }\nVirtualHost \"localhost\"\n").getBytes(StandardCharsets.UTF_8));
		for (String[] account: new String[][]{{"qb", "pw"}, {"admin", "pw2"}})
			assertEquals(0, new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", account[0], "localhost",
					account[1]).inheritIO().start().waitFor());
		Process prosody = new ProcessBuilder("prosody", "--config", config.getPath(), "-F").inheritIO().start();
		long configuration = 0;
		try {
			for (int i=0; !prosodyListens(port); i++) {
				assertTrue("prosody did not start", i < 100);
				Thread.sleep(100);
			}
			WebUiIT.signIn(server);
			BuilderIT.pluginSetting(server, "Jabber Notifier", "properties:0:editor:editor:wrapper:input", "localhost", 
					"properties:1:editor:editor:wrapper:input", String.valueOf(port), "properties:2:editor:editor:wrapper:input",
					"localhost", "properties:3:editor:editor:wrapper:input", "qb", "properties:4:editor:editor:input", "pw");
			adminSetting(server, "jabber.JabberUserSetting", "<jabberAccount>admin@localhost</jabberAccount>");
			configuration = failingConfiguration(server, "chatted", "Jabber/Google Talk");
			long build = server.runBuild(configuration);
			String stored = new String(Files.readAllBytes(new File(dir, "localhost/offline/admin.list").toPath()), 
					StandardCharsets.UTF_8);
			assertTrue(stored, stored.contains("root/chatted") && stored.contains("FAILED") && stored.contains("qb@localhost"));
		} finally {
			prosody.destroy();
			if (configuration != 0)
				server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
}
