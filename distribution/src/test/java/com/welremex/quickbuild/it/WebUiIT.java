/*
 * Tests that use the web UI the way a browser posts it, and the page helpers that WebUiAjaxIT
 * reuses: open fetches a page, link finds a Wicket link href, and post fills in and submits a
 * form. Pages are fetched with HttpURLConnection and read with regular expressions rather than a
 * parsed DOM. The helpers therefore depend on the exact markup the server renders, such as the
 * order of attributes in the form tag and in a selected option. Tests create data through REST or
 * the UI, sign in with signIn, then check pages for messages, titles and the sign-out link.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/** The web UI over HTTP as a browser posts it: sign in and out, the pages of the main areas, forms that change data. */
public class WebUiIT {

	/**
	 * Pages a signed-in admin must open without the error page; the /1 paths need configuration id
	 * 1 to exist.
	 */
	private static final String[] PAGES = {"/dashboard", "/queue", "/my", "/administration", "/administration/security",
			"/administration/users", "/administration/groups", "/administration/permission_sets", "/administration/plugins",
			"/administration/audits", "/overview/1", "/history/1", "/pipelines/1", "/children/1", "/setting/1/general",
			"/setting/1/repositories", "/setting/1/steps", "/setting/1/variables", "/setting/1/promotions",
			"/setting/1/notifications", "/setting/1/aggregations", "/setting/1/advanced"};
	
	@Test
	public void signInPagesAndSignOut() throws Exception {
		TestServer server = TestServer.get();
		// The signout page shows the sign-in form; a wrong password must be refused.
		Page page = post(open(server.url + "/signout"), "userName", TestServer.ADMIN, "password", "wrong");
		assertTrue(page.html, page.html.contains("User not found or password incorrect."));
		
		// The returned page holds the sign-in form again, so it is posted once more with the right
		// password.
		page = post(page, "userName", TestServer.ADMIN, "password", TestServer.PASSWORD);
		assertTrue(page.html, page.html.contains("sign-out"));
		for (String path: PAGES) {
			page = open(server.url + path);
			assertFalse(path + ":\n" + page.html, page.html.contains("<title>Error - QuickBuild</title>"));
			// The sign-out link shows the session is still signed in on each page.
			assertTrue(path, page.html.contains("sign-out"));
		}
		
		page = open(server.url + "/signout");
		assertTrue(page.url, page.html.contains("<title>Sign In - QuickBuild</title>"));
	}
	
	@Test
	public void childConfigurationIsCreatedOnce() throws Exception {
		TestServer server = TestServer.get();
		signIn(server);
		String name = "web-child";
		Page form = open(server.url + "/children/1");
		form = open(new URL(new URL(form.url), link(form, "addNew")).toString());
		Page page = post(form, "editor:properties:0:editor:editor:wrapper:input", name);
		assertTrue(page.html, page.html.contains("New build configuration created."));
		
		// The second attempt uses a freshly opened add form, so only the name clash can make it
		// fail.
		page = open(server.url + "/children/1");
		form = open(new URL(new URL(page.url), link(page, "addNew")).toString());
		page = post(form, "editor:properties:0:editor:editor:wrapper:input", name);
		assertTrue(page.html, page.html.contains("This name is already used by another configuration under the same parent."));
	}
	
	@Test
	public void moveOfChildrenNeedsTheMovePermission() throws Exception {
		TestServer server = TestServer.get();
		// The user gets only DELETE_CHILDREN; the returned ids are what deleteUser needs for
		// cleanup.
		String[] ids = server.createUser("web-deleter", "pw", "DELETE_CHILDREN");
		try {
			post(open(server.url + "/signin"), "userName", "web-deleter", "password", "pw");
			Page page = open(server.url + "/children/1");
			// With delete but without move permission, the children page offers Delete Selected
			// and no Move Selected To.
			assertTrue(page.html, page.html.contains("Delete Selected") && !page.html.contains("Move Selected To"));
		} finally {
			open(server.url + "/signout");
			server.deleteUser(ids);
		}
	}
	
	@Test
	public void userIsCreatedOnce() throws Exception {
		TestServer server = TestServer.get();
		signIn(server);
		// The same name and password pairs are posted twice; the second post must hit the
		// duplicate-name check.
		String[] fields = {"userEditor:properties:0:editor:editor:wrapper:input", "web-user", 
				"userEditor:properties:1:editor:editor:input", "pw", "userEditor:properties:1:editor:editor:confirmRow:confirm", "pw"};
		Page users = open(server.url + "/administration/users");
		post(open(new URL(new URL(users.url), link(users, "addNew")).toString()), fields);
		users = open(server.url + "/administration/users");
		assertTrue(users.html.contains("web-user"));
		Page page = post(open(new URL(new URL(users.url), link(users, "addNew")).toString()), fields);
		assertTrue(page.html, page.html.contains("This name is already used by another user"));
	}
	
	@Test
	public void buildPagesShowTheBuild() throws Exception {
		TestServer server = TestServer.get();
		long configuration = server.createConfiguration("web-build", TestServer.commandStep("echo hello-from-web"));
		long build = server.runBuild(configuration);
		signIn(server);
		for (String path: new String[]{"/build/" + build, "/build/" + build + "/log", "/build/" + build + "/step_status", 
				"/history/" + configuration, "/overview/" + configuration, "/workspace/" + configuration}) {
			Page page = open(server.url + path);
			assertFalse(path + ":\n" + page.html, page.html.contains("<title>Error - QuickBuild</title>"));
			// The workspace page shows no build status, so only the other pages must contain
			// "Successful".
			assertTrue(path, page.html.contains("Successful") || path.startsWith("/workspace"));
		}
		assertTrue(open(server.url + "/build/" + build + "/log").html.contains("hello-from-web"));
		server.rest("DELETE", "/configurations/" + configuration, null);
	}
	
	/** A maintenance schedule saved on the System Setting page takes effect at once: the care task cuts builds by count. */
	@Test
	public void savedCareScheduleRunsWithoutRestart() throws Exception {
		TestServer server = TestServer.get();
		long configuration = server.createConfiguration("web-care", TestServer.commandStep("echo care"));
		String schedule = "editor:properties:6:editor:editor:wrapper:input";
		try {
			// A cleanup strategy that keeps one build is inserted just before <stepDOMs> in the
			// configuration XML, then posted back.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace("<stepDOMs>", 
					"<buildCleanupStrategy class=\"com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByCount\">"
					+ "<reserveCount>1</reserveCount></buildCleanupStrategy><stepDOMs>"));
			long first = server.runBuild(configuration), second = server.runBuild(configuration);
			signIn(server);
			// Property 6 of the System Setting form is the maintenance schedule; "* * * * * ?"
			// fires every second.
			post(open(server.url + "/administration"), schedule, "* * * * * ?");
			// builds starts out containing the first id so the loop below runs at least once.
			String builds = "<id>" + first + "</id>";
			// Polls up to 50 times at 200 ms, about 10 seconds, until the older build is gone.
			for (int i=0; i<50 && builds.contains("<id>" + first + "</id>"); i++, Thread.sleep(200))
				builds = server.rest("GET", "/builds?configuration_id=" + configuration + "&count=10", null);
			assertTrue(builds, !builds.contains("<id>" + first + "</id>") && builds.contains("<id>" + second + "</id>"));
		} finally {
			// Resets the schedule to midnight each day so later tests are not affected.
			post(open(server.url + "/administration"), schedule, "0 0 0 * * ?");
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	static void signIn(TestServer server) throws IOException {
		post(open(server.url + "/signin"), "userName", TestServer.ADMIN, "password", TestServer.PASSWORD);
	}
	
	/** The URL of the page's Wicket link with the given id. */
	static String link(Page page, String id) {
		// Matches hrefs that contain ILinkListener- and end with the id; the first match wins, and
		// &amp; is unescaped.
		Matcher matcher = Pattern.compile("href=\"([^\"]*ILinkListener-[^\"]*" + id + ")\"").matcher(page.html);
		assertTrue(page.html, matcher.find());
		return matcher.group(1).replace("&amp;", "&");
	}
	
	/**
	 * Posts the first form of the page but the quick search, with its fields as rendered and the given name/value
	 * pairs put over them (a name matches the end of a field name).
	 */
	static Page post(Page page, String... fields) throws IOException {
		// The pattern needs id, then method="post", then action in that order within the form tag.
		Matcher form = Pattern.compile("<form [^>]*id=\"(\\w+)\" method=\"post\" action=\"([^\"]+)\"").matcher(page.html);
		// Skips forms whose action contains quicksearch; the assertion fails once no other form
		// remains.
		do
			assertTrue(page.html, form.find());
		while (form.group(2).contains("quicksearch"));
		// The form body runs to the first </form> after the form tag.
		String body = page.html.substring(form.end(), page.html.indexOf("</form>", form.end()));
		Map<String, String> values = new LinkedHashMap<String, String>();
		// A field named after the form id plus _hf_0 is put first with an empty value, ahead of
		// the rendered fields.
		values.put(form.group(1) + "_hf_0", "");
		Matcher field = Pattern.compile("<(input|textarea|select) ([^>]*)>").matcher(body);
		while (field.find()) {
			String name = attribute(field.group(2), "name"), type = attribute(field.group(2), "type");
			// As a browser does, fields without a name, unchecked checkboxes and submit buttons
			// are not sent.
			if (name == null || "checkbox".equals(type) && !field.group(2).contains("checked") || "submit".equals(type))
				continue;
			String value = attribute(field.group(2), "value");
			// A textarea's value is its content up to the closing tag, not a value attribute.
			if (field.group(1).equals("textarea"))
				value = body.substring(field.end(), body.indexOf("</textarea>", field.end()));
			else if (field.group(1).equals("select")) {
				// Only an option written as selected="selected" followed by value counts; with no
				// such option the select sends "".
				Matcher option = Pattern.compile("<option selected=\"selected\" value=\"([^\"]*)\"")
						.matcher(body.substring(field.end(), body.indexOf("</select>", field.end())));
				value = option.find() ? option.group(1) : "";
			}
			// A checked checkbox without a value attribute sends "on", as browsers do.
			values.put(name, value != null ? value : "checkbox".equals(type) ? "on" : "");
		}
		// An exact field name is used as given; otherwise the first rendered field whose name ends
		// with it, in document order, takes the value, because once name is a known key the loop
		// stops replacing it. A name that matches nothing is added as a new field.
		for (int i=0; i<fields.length; i+=2) {
			String name = fields[i];
			for (String each: values.keySet())
				if (each.endsWith(fields[i]) && !values.containsKey(name))
					name = each;
			values.put(name, fields[i+1]);
		}
		// The form is sent as multipart when its opening tag mentions multipart.
		boolean multipart = page.html.substring(form.start(), page.html.indexOf('>', form.start())).contains("multipart");
		String boundary = "qb-test-boundary";
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> entry: values.entrySet()) {
			// &amp; is unescaped last so "&amp;lt;" becomes "&lt;" and not "<".
			String value = entry.getValue().replace("&quot;", "\"").replace("&#039;", "'").replace("&lt;", "<")
					.replace("&gt;", ">").replace("&amp;", "&");
			if (multipart)
				data.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + value + "\r\n");
			else
				data.append(data.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(value, "UTF-8"));
		}
		if (multipart)
			data.append("--" + boundary + "--\r\n");
		// The form action is resolved against the page URL after its &amp; entities are unescaped.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page.url), 
				form.group(2).replace("&amp;", "&")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary 
				: "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(data.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// The returned page's URL comes from the connection, so it is the one any redirect led to.
		String html = TestServer.read(connection.getInputStream());
		return new Page(connection.getURL().toString(), html);
	}
	
	/** Opens the URL; the page's URL is the one redirected to. */
	static Page open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Reading the response first lets getURL report the URL after redirects.
		String html = TestServer.read(connection.getInputStream());
		return new Page(connection.getURL().toString(), html);
	}
	
	private static String attribute(String attributes, String name) {
		// The name must be at the start or follow whitespace, so "name" does not match inside
		// another attribute name; only double-quoted values are found.
		Matcher matcher = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(attributes);
		return matcher.find() ? matcher.group(1) : null;
	}
	
}
