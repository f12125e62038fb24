/*
 * Integration tests drive the running server's REST API over HTTP, using the shared instance from
 * TestServer.get() for XML requests through its rest and call helpers, and raw HttpURLConnections
 * where headers or identity must differ. One test creates a configuration, runs a build and reads
 * back its status, lists, log, steps and JSON forms, then checks the Basic challenge for an
 * anonymous request and the 500 for malformed XML. A second signs in as a freshly created user and
 * posts its own masked profile back. The third covers group memberships and the audit entry left
 * by deleting a configuration.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

/** The REST API as a client scripts it: basic auth, a configuration posted as XML, a build triggered and read back. */
public class RestIT {

	@Test
	public void configurationBuildAndErrors() throws Exception {
		TestServer server = TestServer.get();
		assertEquals("1.0-SNAPSHOT", server.rest("GET", "/version", null).trim());
		
		long id = server.createConfiguration("rest", TestServer.commandStep("echo from-rest"));
		assertEquals("root/rest", server.rest("GET", "/configurations/" + id + "/path", null).trim());
		long build = server.runBuild(id);
		assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
		// The build list filtered by configuration and capped at five entries must contain an id
		// element holding the new build's id.
		assertTrue(server.rest("GET", "/builds?configuration_id=" + id + "&count=5", null).contains("<id>" + build + "</id>"));
		// Today's date is formatted in the JVM's default time zone, so a to_date of today should
		// still include the build just run.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(server.rest("GET", "/builds?configuration_id=" + id + "&to_date=" + today + "&count=5", null).contains("<id>" + build + "</id>"));
		// The log comes through call on the download path rather than rest, and must contain the
		// text the command step echoed.
		assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("from-rest"));
		assertTrue(server.rest("GET", "/builds/" + build + "/steps", null).contains("<com.welremex.quickbuild.plugin.basis.CommandBuildStep>"));
		// Both the build and the configuration must come back as a JSON object beginning with its
		// id when JSON is asked for. These requests set the Basic credentials themselves because
		// rest does not let the Accept header be chosen.
		for (String each: new String[] {"/builds/" + build, "/configurations/" + id}) {
			HttpURLConnection asJson = (HttpURLConnection) new URL(server.url + "/rest" + each).openConnection();
			asJson.setRequestProperty("Accept", "application/json");
			asJson.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
			String json = TestServer.read(asJson.getInputStream()).trim();
			// The JSON body is the assertion message, so a failure shows what the server actually
			// returned.
			assertTrue(json, json.startsWith("{\"id\":") && json.endsWith("}"));
		}
		// password elements are marked, so that they are masked for non-administrators
		assertTrue(server.rest("GET", "/users", null).contains("<password secret=\"true\">"));

		// another host name, so that the setup's session cookie is not sent
		HttpURLConnection anonymous = (HttpURLConnection) new URL(server.url.replace("localhost", "127.0.0.1") 
				+ "/rest/version").openConnection();
		assertEquals(401, anonymous.getResponseCode());
		// The challenge header must name the Basic scheme, which is what tells a scripted client
		// to resend with credentials.
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		try {
			// The body breaks off inside an element, so it cannot be parsed. rest is expected to
			// throw an IOException whose message carries the 500 status, and fail() catches the
			// case where the post is accepted.
			server.rest("POST", "/configurations", "<com.welremex.quickbuild.model.Configuration><parent>1</parent><name");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": 500 "));
		}
	}
	
	/**
	 * For both JSON and XML, the new user reads its own record, finds the password masked, posts
	 * that same text back and still reaches /version afterwards. The user is deleted in the
	 * finally block even when an assertion fails.
	 */
	@Test
	public void userSavesOwnProfileBackWithMaskedPassword() throws Exception {
		TestServer server = TestServer.get();
		// createUser returns an array whose first element is the user's id; deleteUser takes the
		// whole array back.
		String[] ids = server.createUser("rest-user", "pw");
		String id = ids[0];
		try {
			for (String type: new String[] {"application/json", "application/xml"}) {
				String user = TestServer.read(asUser("/users/" + id, type, null).getInputStream());
				// JSON carries the mask as a "secret" property, while XML carries it as an
				// attribute, so either form passes.
				assertTrue(user, user.contains("\"secret\":\"mask\"") || user.contains("secret=\"mask\""));
				// Posting the record unchanged, masked password included, must be accepted with
				// 200 rather than treated as a new password.
				assertEquals(200, asUser("/users", type, user).getResponseCode());
				assertEquals(200, asUser("/version", type, null).getResponseCode());
			}
		} finally {
			server.deleteUser(ids);
		}
	}
	
	private static HttpURLConnection asUser(String path, String type, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.get().url.replace("localhost", "127.0.0.1") 
				+ "/rest" + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("rest-user:pw".getBytes()));
		if (body == null) {
			connection.setRequestProperty("Accept", type);
		} else {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return connection;
	}
	
	@Test
	public void membershipsAndAuditsBySource() throws Exception {
		TestServer server = TestServer.get();
		// The post answers with the new group's id as plain text, which the membership body and
		// the cleanup both reuse.
		String group = server.rest("POST", "/groups", "<com.welremex.quickbuild.model.Group><name>rest-group</name>"
				+ "<pluginSettingDOMs/></com.welremex.quickbuild.model.Group>").trim();
		try {
			String membership = server.rest("POST", "/memberships", "<com.welremex.quickbuild.model.Membership><user>1</user>"
					+ "<group>" + group + "</group></com.welremex.quickbuild.model.Membership>").trim();
			assertTrue(server.rest("GET", "/memberships?group_id=" + group, null).contains("<id>" + membership + "</id>"));
		} finally {
			// The group is deleted even if the membership assertions fail, so a rerun can create
			// rest-group again.
			server.rest("DELETE", "/groups/" + group, null);
		}
		// A configuration is created and deleted at once so that the audit log gains a deletion
		// entry naming its path root/rest-audit.
		server.rest("DELETE", "/configurations/" + server.createConfiguration("rest-audit", TestServer.commandStep("echo x")), null);
		// Only audits whose source is Configuration are listed, newest five, so the entry just
		// made should be among them.
		String audits = server.rest("GET", "/audits?source=Configuration&count=5", null);
		assertTrue(audits, audits.contains("'root/rest-audit' was deleted"));
	}
	
}
