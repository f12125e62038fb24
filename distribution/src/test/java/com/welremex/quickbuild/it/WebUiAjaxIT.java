/*
 * Integration tests that drive a running QuickBuild server through its HTML pages and its Wicket
 * Ajax calls, sending the same requests a browser would. Results are then checked through the REST
 * API (server.rest) or by reopening pages. Each test takes the shared server from TestServer.get()
 * and signs in with WebUiIT.signIn. Pages and forms go through WebUiIT's open, link and post, and
 * this class adds follow, ajaxUrl and ajax for links and Ajax requests. Most tests remove the
 * users, groups, configurations and settings they create in a finally block, so later tests start
 * from the same server state.
 */
package com.welremex.quickbuild.it;

import static com.welremex.quickbuild.it.WebUiIT.link;
import static com.welremex.quickbuild.it.WebUiIT.open;
import static com.welremex.quickbuild.it.WebUiIT.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * Web UI jobs over HTTP: group authorisations decide which configurations a user sees; node user attributes; queue,
 * plugins, lite pages, history, workspace, grid resources, dashboards and my setting, with the Ajax calls a browser
 * makes.
 */
public class WebUiAjaxIT {

	@Test
	public void configurationWithoutAuthorisationIsHidden() throws Exception {
		TestServer server = TestServer.get();
		// Two configurations are created, but only the first is given an authorization below, so
		// the second must stay invisible to the new user.
		long seen = server.createConfiguration("web-seen"), hidden = server.createConfiguration("web-hidden");
		String groupId = null, userId = null;
		try {
			WebUiIT.signIn(server);
			Page users = open(server.url + "/administration/users");
			// The add-user form is reached through the users page's addNew link; link returns a
			// relative href, so it is resolved against the page URL first.
			post(open(new URL(new URL(users.url), link(users, "addNew")).toString()), "userEditor:properties:0:editor:editor:wrapper:input",
					"web-viewer", "userEditor:properties:1:editor:editor:input", "pw", "userEditor:properties:1:editor:editor:confirmRow:confirm", "pw");
			Page groups = open(server.url + "/administration/groups");
			post(open(new URL(new URL(groups.url), link(groups, "addNew")).toString()), "groupEditor:properties:0:editor:editor:wrapper:input",
					"web-viewers", "membershipEditor:properties:0:editor:editor:wrapper:input", "web-viewer");
			// The UI forms do not report the ids they create, so they are looked up by name in the
			// REST lists; the authorization and the cleanup both need them.
			groupId = idOf(server.rest("GET", "/groups", null), "web-viewers");
			userId = idOf(server.rest("GET", "/users", null), "web-viewer");
			// An authorization with an empty permission set gives the group access to the seen
			// configuration only.
			server.rest("POST", "/authorizations", "<com.welremex.quickbuild.model.Authorization><configuration>" + seen 
					+ "</configuration><group>" + groupId + "</group><permissions/></com.welremex.quickbuild.model.Authorization>");
			
			// The signout page renders the sign-in form, so posting it ends the admin session and
			// signs in as web-viewer in one step.
			post(open(server.url + "/signout"), "userName", "web-viewer", "password", "pw");
			Page page = open(server.url + "/dashboard");
			assertTrue(page.html, page.html.contains("web-seen") && !page.html.contains("web-hidden"));
			assertTrue(open(server.url + "/overview/" + seen).html.contains("<title>QuickBuild - root/web-seen</title>"));
			assertTrue(open(server.url + "/overview/" + hidden).html.contains("<title>Access Denied - QuickBuild</title>"));
		} finally {
			// Ends web-viewer's session before the cleanup; groupId and userId stay null when the
			// test failed before looking them up, and those deletes are then skipped.
			open(server.url + "/signout");
			server.rest("DELETE", "/configurations/" + seen, null);
			server.rest("DELETE", "/configurations/" + hidden, null);
			if (groupId != null)
				server.rest("DELETE", "/groups/" + groupId, null);
			if (userId != null)
				server.rest("DELETE", "/users/" + userId, null);
		}
	}
	
	@Test
	public void nodeUserAttributesAreSavedWhenWellFormed() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		// The node name is taken from the dashboard's node log link, the text between
		// "grid/active_nodes/" and "/log".
		String node = TestServer.between(open(server.url + "/dashboard").html, "grid/active_nodes/", "/log");
		String url = server.url + "/grid/active_nodes/" + node + "/user_attributes";
		Page page = post(open(url), "attributes", "web-label=yes\nbroken");
		assertTrue(page.html, page.html.contains("Line &#039;broken&#039; is not in form of name=value.") 
				|| page.html.contains("Line 'broken' is not in form of name=value."));
		assertFalse(open(url).html.contains("web-label=yes"));
		post(open(url), "attributes", "web-label=yes");
		assertTrue(open(url).html.contains("web-label=yes"));
		// Posting empty text clears every attribute, so web-label no longer appears anywhere on
		// the page.
		post(open(url), "attributes", "");
		assertEquals(-1, open(url).html.indexOf("web-label"));
	}
	
	@Test
	public void queuedRequestsAreReorderedAndCancelled() throws Exception {
		TestServer server = TestServer.get();
		long first = server.createConfiguration("web-qa", TestServer.commandStep("echo a"));
		long second = server.createConfiguration("web-qb", TestServer.commandStep("echo b"));
		// Pausing keeps both triggered requests waiting in the queue so they can be reordered and
		// cancelled; the finally block resumes the server even when an assertion fails.
		server.rest("GET", "/pause?reason=web", null);
		try {
			server.rest("GET", "/trigger?configuration_id=" + first, null);
			server.rest("GET", "/trigger?configuration_id=" + second, null);
			WebUiIT.signIn(server);
			Page queue = open(server.url + "/queue");
			// The drag-and-drop Ajax call moves item 1 of list 0 to position 0 of list 0, which
			// puts the second request ahead of the first.
			ajax(queue, ajaxUrl(queue, "-buildRequests&fromList=") + "0&fromItem=1&toList=0&toItem=0");
			String requests = server.rest("GET", "/build_requests", null);
			// The REST list gives requests in queue order, so the second id must appear before the
			// first.
			assertTrue(requests, requests.indexOf("Id>" + second + "<") < requests.indexOf("Id>" + first + "<"));
			// The queue is reopened so the rows reflect the new order; ticking the checkbox
			// through Ajax records the selection on the server before cancelSelected is followed,
			// and the assertions expect that row to be the second request.
			queue = open(server.url + "/queue");
			ajax(queue, ajaxUrl(queue, "rows-1-cells-1-cell-checkbox"), "buildRequests:body:rows:1:cells:1:cell:checkbox", "on");
			assertTrue(follow(queue, "cancelSelected").html.contains("Cancel command issued."));
			requests = server.rest("GET", "/build_requests", null);
			assertTrue(requests, requests.contains("Id>" + first + "<") && !requests.contains("Id>" + second + "<"));
		} finally {
			server.rest("GET", "/resume", null);
		}
	}
	
	@Test
	public void pluginIsDisabledEnabledAndConfiguredWithAudit() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		Page row = null;
		// The loop disables the plugin, then enables it, then (null) only reloads the page, so
		// that row holds fresh markup when its configure link is followed.
		for (String action: new String[]{"disable", "enable", null}) {
			Page plugins = open(server.url + "/administration/plugins");
			// The page text is cut to start at "Rake Builder" because ajaxUrl and link take the
			// first match, which is then that plugin's link.
			row = new Page(plugins.url, plugins.html.substring(plugins.html.indexOf("Rake Builder")));
			if (action != null)
				ajax(row, ajaxUrl(row, "-" + action));
		}
		assertTrue(post(follow(row, "configure"), "properties:0:editor:editor:wrapper:input", "rake").html.contains("Settings have been saved."));
		// Audit text is unescaped from &#039; so the plain-quote messages below match.
		String audits = open(server.url + "/administration/audits").html.replace("&#039;", "'");
		for (String each: new String[]{"was disabled", "was enabled", "setting was modified"})
			assertTrue(audits, audits.contains("Plugin 'Rake Builder' " + each));
	}
	
	@Test
	public void liteDashboardRunsABuildWithBasicAuth() throws Exception {
		TestServer server = TestServer.get();
		long configuration = server.createConfiguration("web-lite", TestServer.commandStep("echo lite"));
		// Signs out so that the browser session plays no part; the lite pages are fetched through
		// server.call instead.
		open(server.url + "/signout");
		String html = server.call("GET", "/lite", null, null);
		// The run link is the first href="./ after the configuration name; it must end with -run,
		// and its &amp; entities are unescaped before it is requested.
		String run = TestServer.between(html.substring(html.indexOf("web-lite")), "href=\"./", "\"");
		assertTrue(run, run.endsWith("-run"));
		assertTrue(server.call("GET", "/" + run.replace("&amp;", "&"), null, null).contains("Build request has been queued."));
		// Polls up to 100 times at 200 ms, about 20 seconds, for the build to finish.
		for (int i=0; i<100 && !server.rest("GET", "/latest_builds/" + configuration, null).contains("SUCCESSFUL"); i++)
			Thread.sleep(200);
		assertTrue(server.rest("GET", "/latest_builds/" + configuration, null).contains("SUCCESSFUL"));
	}
	
	@Test
	public void historyFilterBulkRecommendAndWorkspace() throws Exception {
		TestServer server = TestServer.get();
		long configuration = server.createConfiguration("web-history", TestServer.commandStep("sh -c 'echo ws-data > ws-file.txt'"));
		// The first build's version is kept only to check that the version filter hides it.
		String older = TestServer.between(server.rest("GET", "/builds/" + server.runBuild(configuration), null), "<version>", "<");
		long build = server.runBuild(configuration);
		String version = TestServer.between(server.rest("GET", "/builds/" + build, null), "<version>", "<");
		WebUiIT.signIn(server);
		Page history = open(server.url + "/history/" + configuration);
		// Property 1 of the filter form expects a date, so a non-date value yields a form error.
		assertTrue(post(history, "editor:properties:1:editor:editor:wrapper:input", "not-a-date").html.contains("Fix errors below."));
		// Filtering by the second build's version must show it and hide the older one.
		history = post(open(server.url + "/history/" + configuration), "editor:properties:0:editor:editor:wrapper:input", version);
		assertTrue(history.html, history.html.contains(">" + version + "<") && !history.html.contains(">" + older + "<"));
		// The row index of the build is not fixed, so the checkbox name is found with a regex; the
		// Ajax URL uses dashes where the field name has colons, hence the replace.
		Matcher checkbox = Pattern.compile("builds:body:rows:\\d+:cells:1:cell:checkbox").matcher(history.html);
		assertTrue(checkbox.find());
		ajax(history, ajaxUrl(history, checkbox.group().replace(':', '-')), checkbox.group(), "on");
		follow(history, "recommendSelected");
		assertTrue(server.rest("GET", "/builds/" + build, null).contains("<status>RECOMMENDED</status>"));
		
		Page workspace = open(server.url + "/workspace/" + configuration);
		// The file link in the workspace tree returns the raw file content written by the build
		// step.
		assertEquals("ws-data\n", follow(workspace, "treeColumn-link").html);
		assertTrue(follow(workspace, "container-clean").html.contains("Workspaces has been cleaned up."));
		assertFalse(open(server.url + "/workspace/" + configuration).html.contains("ws-file.txt"));
	}
	
	@Test
	public void resourceIsAddedOnTheGridAndChosenByAStep() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		Page grid = open(server.url + "/grid/resources");
		String addNew = new URL(new URL(grid.url), link(grid, "newLink")).toString();
		// Posting the new-resource form untouched triggers the required-name error.
		assertTrue(post(open(addNew)).html.contains("may not be empty"));
		Page form = open(addNew);
		// The addNew Ajax call adds a row to property 2 on the server; the form is reopened so the
		// new row's controls are rendered.
		ajax(form, ajaxUrl(form, "-addNew"), "editor:properties:2:editor:editor:addNew", "1");
		form = open(form.url);
		// Sets the type of row 0 to the server node selection; the form is reopened again before
		// posting so the fields for that type are sent.
		ajax(form, ajaxUrl(form, "columns-0-editor-editor-type"), "editor:properties:2:editor:editor:sortBody:rows:0:columns:0:editor:editor:type", 
				"com.welremex.quickbuild.resource.nodeselection.ServerNodeSelection");
		Page page = post(open(form.url), "editor:properties:0:editor:editor:wrapper:input", "web-res");
		assertTrue(page.html, page.html.contains("Resource definition has been saved.") && page.html.contains("web-res"));
		try {
			// the available count opens the active nodes overview filtered by the resource
			Page nodes = follow(page, "countLink");
			assertTrue(nodes.url.contains("/grid/active_nodes/overview") && nodes.html.contains("has resource [web-res]"));
			// The step's ParentNodeMatcher is replaced with a HasResourceMatcher, so the build
			// only runs if a node offers web-res; the log check proves it ran.
			long configuration = server.createConfiguration("web-resource", TestServer.commandStep("echo on-resource").replace(
					"nodematcher.ParentNodeMatcher\"/>", "nodematcher.HasResourceMatcher\"><resource>web-res</resource></nodeMatcher>"));
			assertTrue(server.call("GET", "/download/" + server.runBuild(configuration) + "/log", null, null).contains("on-resource"));
		} finally {
			// Deleting by the looked-up id in finally removes the resource even when an assertion
			// above failed.
			server.rest("DELETE", "/resources/" + idOf(server.rest("GET", "/resources", null), "web-res"), null);
		}
	}
	
	@Test
	public void dashboardIsAddedWithAName() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		Page dashboard = open(server.url + "/dashboard");
		// The operation menu trigger returns the menu markup; it is wrapped in a Page with the
		// dashboard URL so ajaxUrl can resolve its relative links.
		Page menu = new Page(dashboard.url, ajax(dashboard, ajaxUrl(dashboard, "triggerPath=") + "operationMenuTrigger"));
		// The add-new call returns the dialog markup, from which the save URL is taken; every call
		// still passes the dashboard page for the Ajax base URL header.
		Page dialog = new Page(dashboard.url, ajax(dashboard, ajaxUrl(menu, "-addNew")));
		String save = ajaxUrl(dialog, "-content-form-save");
		// An empty name is rejected and the error comes back in the Ajax response.
		assertTrue(ajax(dashboard, save, "name", "").contains("Name of the dashboard should be specified."));
		ajax(dashboard, save, "name", "web-dashboard");
		String dashboards = server.rest("GET", "/dashboards", null);
		assertTrue(dashboards, dashboards.contains("<name>web-dashboard</name>"));
		server.rest("DELETE", "/dashboards/" + idOf(dashboards, "web-dashboard"), null);
	}
	
	@Test
	public void mySettingIsSavedWithAWellFormedEmail() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		// The full name and email fields are named by their property index, 2 and 3, on the /my
		// form.
		String fullName = "editor:properties:2:editor:editor:wrapper:input", email = "editor:properties:3:editor:editor:wrapper:input";
		assertTrue(post(open(server.url + "/my"), email, "not-an-email").html.contains("not a well-formed email address"));
		try {
			assertTrue(post(open(server.url + "/my"), fullName, "Web Admin").html.contains("Your setting has been updated."));
			assertTrue(open(server.url + "/my").html.contains("value=\"Web Admin\""));
		} finally {
			// Puts the full name back to "Admin" so later tests see the original setting.
			post(open(server.url + "/my"), fullName, "Admin");
		}
	}
	
	@Test
	public void singleLineValueIsShownAndSavedAsTyped() throws Exception {
		TestServer server = TestServer.get();
		// The command holds quotes, & and < > so that editing the step must keep them exactly; the
		// build log below shows how the saved command ran.
		long configuration = server.createConfiguration("web-typed", TestServer.commandStep("echo \"x&y\" '<z>' && echo done-typed"));
		try {
			WebUiIT.signIn(server);
			Page edit = follow(open(server.url + "/setting/" + configuration + "/steps"), "masterStep-head-edit");
			// Only the description is changed; every other field is posted back as rendered (post
			// unescapes entities), so the command must survive the round trip.
			post(edit, "editor:properties:0:editor:editor:wrapper:input", "changed");
			assertTrue(server.rest("GET", "/configurations/" + configuration, null).contains("<description>changed</description>"));
			String log = server.call("GET", "/download/" + server.runBuild(configuration) + "/log", null, null);
			assertTrue(log, log.contains("x&y <z>") && log.contains("done-typed"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	@Test
	public void promptFormSubmitsAfterItsPageIsRestored() throws Exception {
		TestServer server = TestServer.get();
		long configuration = server.createConfiguration("web-prompt", TestServer.commandStep("echo hello-${vars.get(\"who\")}"));
		try {
			String prompt = "<promptSetting class=\"com.welremex.quickbuild.variable.PromptAsTextInput\"><displayName>Who</displayName>"
					+ "<order>100</order><promptCondition class=\"com.welremex.quickbuild.variable.promptcondition.Prompt\"/>"
					+ "<allowEmptyCondition class=\"com.welremex.quickbuild.variable.allowemptycondition.AllowEmpty\"/>"
					+ "<readOnlyCondition class=\"com.welremex.quickbuild.variable.readonlycondition.NotReadOnly\"/>"
					+ "<rememberCondition class=\"com.welremex.quickbuild.variable.remembercondition.Remember\"/></promptSetting>";
			// The configuration's XML is read, its empty <variables/> replaced with a prompted
			// variable "who", and the result posted back to update the configuration.
			server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null).replace("<variables/>", 
					"<variables><com.welremex.quickbuild.variable.Variable><name>who</name><inheritable>true</inheritable>" + prompt 
					+ "<valueProvider class=\"com.welremex.quickbuild.variable.CleartextValueProvider\"><value>nobody</value>"
					+ "</valueProvider></com.welremex.quickbuild.variable.Variable></variables>"));
			WebUiIT.signIn(server);
			// The run link opens the prompt form for the who variable.
			Page form = follow(open(server.url + "/overview/" + configuration), "run");
			// Opening another page before posting means the form's page must be restored by the
			// server when it is submitted.
			open(server.url + "/dashboard");
			Page page = post(form, "editor:properties:0:editor:editor:wrapper:input", "restored");
			assertTrue(page.html, page.html.contains("Build request has been queued."));
			String log = "";
			// Polls up to 100 times at 200 ms; no build id yet or an IOException leaves log
			// unchanged, and the loop tries again.
			for (int i=0; i<100 && !log.contains("hello-restored"); i++, Thread.sleep(200)) {
				String build = server.latestBuildId(configuration);
				try {
					if (build != null)
						log = server.call("GET", "/download/" + build + "/log", null, null);
				} catch (IOException e) {
					// the build is still writing its log
				}
			}
			assertTrue(log, log.contains("hello-restored"));
		} finally {
			server.rest("DELETE", "/configurations/" + configuration, null);
		}
	}
	
	/** Opens the page's Wicket link with the given id. */
	static Page follow(Page page, String id) throws IOException {
		// link returns a relative href, so it is resolved against the page URL before opening.
		return open(new URL(new URL(page.url), link(page, id)).toString());
	}
	
	/** The URL of the page's Wicket Ajax call that ends with the given text. */
	static String ajaxUrl(Page page, String end) throws IOException {
		// Script URLs sit in single quotes, which may be escaped as &#039;; the first ./ relative
		// URL that ends with the given text wins, and the assertion fails when none is found.
		Matcher matcher = Pattern.compile("'(\\./[^']*" + Pattern.quote(end) + ")").matcher(page.html.replace("&#039;", "'"));
		assertTrue(page.html, matcher.find());
		return new URL(new URL(page.url), matcher.group(1).replace("&amp;", "&")).toString();
	}
	
	/** Makes a Wicket Ajax call of the page as its script does, posting the given name and value if any. */
	static String ajax(Page page, String url, String... field) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// These headers mark the request as a Wicket Ajax call; the base URL is the page path
		// without its leading slash.
		connection.setRequestProperty("Wicket-Ajax", "true");
		connection.setRequestProperty("Wicket-Ajax-BaseURL", new URL(page.url).getPath().substring(1));
		// With a field only field[0] and field[1] are sent, as one URL-encoded name=value pair in
		// a request body; with no field no body is written.
		if (field.length != 0) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write((URLEncoder.encode(field[0], "UTF-8") + "=" + URLEncoder.encode(field[1], "UTF-8")).getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Returns the raw Ajax response text, not a parsed page.
		return TestServer.read(connection.getInputStream());
	}
	
	/** The id of the entity with the given name in a REST list. */
	private static String idOf(String xml, String name) {
		// Takes the text before the entity's name element and the last <id> in it, so the id must
		// come before the name within each entity; an absent name makes indexOf return -1 and
		// substring throw.
		String before = xml.substring(0, xml.indexOf("<name>" + name + "</name>"));
		return TestServer.between(before.substring(before.lastIndexOf("<id>")), "<id>", "</id>");
	}
	
}
