/*
 * Integration test that adds a Crowd authenticator through the web UI, then signs in to QuickBuild
 * as a Crowd user. It starts a Crowd server process from the stubs jar on a port free at that
 * moment and reads its URL from the process's first output line. It then drives the security pages
 * as admin through Wicket's form and Ajax requests. A wrong and then a right password are tried in
 * a fresh cookie session. All HTTP calls share the default CookieManager, so the finally block
 * clears it and signs admin back in for the tests that follow.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * Crowd sign-in: with a Crowd authenticator added in the security setting, a user of the Crowd server (the stand-in
 * from stubs/) signs in with full name and e-mail taken from Crowd; a wrong password is refused.
 */
public class CrowdIT {

	/**
	 * Reads the body before calling getURL, so the Page carries the address reached after any
	 * redirect, which relative links and form actions on it resolve against.
	 */
	private static Page openFollowing(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String html = TestServer.read(connection.getInputStream());
		return new Page(connection.getURL().toString(), html);
	}
	
	@Test
	public void crowdUserSignsIn() throws Exception {
		TestServer server = TestServer.get();
		// Binding port 0 gets a port from the system; the socket is closed so the Crowd process
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Arguments give the port, the application credentials qbapp/apppw, and user jdoe with
		// password, full name and e-mail separated by colons. Stderr is merged into stdout, so the
		// line read below may come from either stream.
		Process crowd = new ProcessBuilder("java", "-cp", new File(server.installDir, 
				"plugins/com.welremex.quickbuild.libs/quickbuild-stubs.jar").getPath(), "com.atlassian.crowd.standin.CrowdServer",
				String.valueOf(port), "qbapp=apppw", "jdoe=jpw:John Doe:jdoe@example.com").redirectErrorStream(true).start();
		try {
			// Blocks until the process prints its first line, and keeps only the text after the
			// last " at " as the Crowd URL.
			String crowdUrl = new BufferedReader(new InputStreamReader(crowd.getInputStream(), StandardCharsets.UTF_8))
					.readLine().replaceAll(".* at ", "");
			WebUiIT.signIn(server);
			Page page = Page.open(server.url + "/administration/security");
			// Follows the add-new link found on the security page to the editor for a new
			// authenticator.
			page = openFollowing(new URL(new URL(page.url), WebUiIT.link(page, "addNew")).toString());
			// the type choice re-renders the editor through Wicket's Ajax call
			String ajax = TestServer.between(page.html, "wicketAjaxPost(&#039;", "&#039;");
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page.url), ajax).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// These Wicket Ajax headers make the server handle the post as an Ajax request.
			connection.setRequestProperty("Wicket-Ajax", "true");
			connection.setRequestProperty("Wicket-Ajax-BaseURL", "page");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				// The form-encoded field name is editor:editor:type, with %3A standing for the
				// colon.
				out.write("editor%3Aeditor%3Atype=com.welremex.quickbuild.plugin.authenticator.crowd.CrowdAuthenticator"
						.getBytes(StandardCharsets.UTF_8));
			}
			// The response is read only to complete the request.
			TestServer.read(connection.getInputStream());
			// The page is loaded again so its form includes the Crowd fields. Properties 0, 3, 4
			// and 5 receive the authenticator name, the Crowd URL and the application name and
			// password.
			WebUiIT.post(openFollowing(page.url), "properties:0:editor:editor:wrapper:input", "crowd", 
					"properties:3:editor:editor:wrapper:input", crowdUrl, "properties:4:editor:editor:wrapper:input", "qbapp",
					"properties:5:editor:editor:input", "apppw");
			
			// a fresh browser session for the Crowd user
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			page = WebUiIT.post(Page.open(server.url + "/signin"), "userName", "jdoe", "password", "wrong");
			// A wrong password must be refused with the sign-in page's error text.
			assertTrue(page.html, page.html.contains("User not found or password incorrect."));
			page = WebUiIT.post(Page.open(server.url + "/signin"), "userName", "jdoe", "password", "jpw");
			// The full name shown on the page comes from Crowd, since the user was not created in
			// QuickBuild.
			assertTrue(page.html, page.html.contains("class=\"user-name\">John Doe<"));
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			String users = server.rest("GET", "/users", null);
			// The user record must carry the e-mail from Crowd and the authenticator named crowd,
			// as set at property 0.
			assertTrue(users, users.contains("<email>jdoe@example.com</email>\n    <authenticator>crowd</authenticator>"));
		} finally {
			// Stops the Crowd process even when an assertion failed.
			crowd.destroy();
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			// Signs admin back in, so later tests sharing the cookie handler keep an admin
			// session.
			WebUiIT.signIn(server);
		}
	}
	
}
