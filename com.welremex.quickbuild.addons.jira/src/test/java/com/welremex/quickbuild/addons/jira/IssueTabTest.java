/*
 * Exercises the issue tab end to end, through the same manager instance. setUp builds that manager
 * over one in-memory property set. renderIssueTab first saves a server through the admin action
 * and then builds the tab panel, so the panel reads the server just stored. The host objects are
 * anonymous implementations: every permission overload returns true, the user is named admin, and
 * issue ABC-1 belongs to project ABC, which the mapping "ABC=<configuration>" ties to the saved
 * server.
 */
package com.welremex.quickbuild.addons.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestSession;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.util.TextUtils;
import com.welremex.quickbuild.addons.jira.action.AddQuickBuildServerAction;
import com.welremex.quickbuild.addons.jira.issuepanel.IssueBuildsTabPanel;
import com.welremex.quickbuild.addons.jira.service.QuickBuildManagerImpl;

/**
 * Plays the issue tracker host: configures a build server connection through the admin action,
 * then renders the "QuickBuild Builds" tab of issue ABC-1 from the server's REST /rest/jira.
 * With -Dquickbuild.url (and quickbuild.user, quickbuild.password, quickbuild.configuration) it
 * renders against that running server; the wrong-URL case needs none.
 */
public class IssueTabTest {

	/**
	 * The same user acts in the host context and in the panel calls, so both see one name.
	 */
	private final User admin = new User() {
		public String getName() {
			return "admin";
		}
	};

	/**
	 * Each overload answers true, so no permission check made during the test can refuse.
	 */
	private final PermissionManager permissions = new PermissionManager() {
		public boolean hasPermission(int permissionId, User user) {
			return true;
		}
		public boolean hasPermission(int permissionId, Issue issue, User user) {
			return true;
		}
		public boolean hasPermission(int permissionId, Project project, User user) {
			return true;
		}
	};

	/**
	 * Resource requests are accepted and ignored, since the test only inspects the rendered HTML.
	 */
	private final WebResourceManager resources = new WebResourceManager() {
		public void requireResource(String key) {
		}
	};

	/**
	 * The project key ABC is what the project mapping set in renderIssueTab refers to.
	 */
	private final Issue issue = new Issue() {
		public String getKey() {
			return "ABC-1";
		}
		public Project getProjectObject() {
			return new Project() {
				public String getKey() {
					return "ABC";
				}
			};
		}
	};

	private QuickBuildManagerImpl manager;

	@Before
	public void setUp() {
		final MemoryPropertySet properties = new MemoryPropertySet();
		// The lambda hands back the same property set for every entity, so all settings the
		// manager keeps share one map, rebuilt before each test.
		manager = new QuickBuildManagerImpl((entity, bulk) -> properties);
		// Gives the web actions the always-true permissions and the admin user, before any test
		// calls renderIssueTab.
		JiraWebActionSupport.setHostContext(permissions, admin);
	}

	private String renderIssueTab(String url, String user, String password, String configuration) throws Exception {
		AddQuickBuildServerAction add = new AddQuickBuildServerAction(manager, resources);
		add.setName("main");
		add.setHost(url);
		add.setUsername(user);
		add.setPassword(password);
		add.setProjectMapping("ABC=" + configuration);
		// The test stops here unless execute returns NONE, since the panel below reads the server
		// this step stores.
		assertEquals(AddQuickBuildServerAction.NONE, add.execute());

		// The factory returns null, so the tab is rendered with no request context.
		IssueBuildsTabPanel panel = new IssueBuildsTabPanel(manager, permissions, resources, new VelocityRequestContextFactory() {
			public VelocityRequestContext getJiraVelocityRequestContext() {
				return null;
			}
		});
		// init hands the panel the View below, whose getHtml renders this builds template.
		panel.init(new View("templates/quickbuild/issuepanel/builds.vm"));
		assertTrue(panel.showPanel(issue, admin));
		List<?> actions = panel.getActions(issue, admin);
		// Only the first action's HTML is returned; get(0) throws if the panel gives no actions.
		return ((IssueAction) actions.get(0)).getHtml();
	}

	@Test
	public void wrongServerUrlShowsError() throws Exception {
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening, so a
		// connection to it is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String html = renderIssueTab("http://localhost:" + port, "admin", "secret", "root");
		// Even when the connection fails, the heading with the server name is rendered, followed
		// by the error.
		assertTrue(html, html.contains("<h3 class=\"quickbuild-server\">main</h3>"));
		assertTrue(html, html.contains("class=\"feedback-error\">") && html.contains("Connection refused"));
	}

	@Test
	public void tabListsBuildsOfIssueFromServer() throws Exception {
		String url = System.getProperty("quickbuild.url");
		// Without -Dquickbuild.url the test is skipped rather than failed.
		Assume.assumeTrue(url != null);
		String html = renderIssueTab(url, System.getProperty("quickbuild.user", "admin"),
				System.getProperty("quickbuild.password", "admin"), System.getProperty("quickbuild.configuration", "root"));
		// A builds table with no feedback-error element means the server answered the query.
		assertTrue(html, html.contains("<table class=\"quickbuild-table\">") && !html.contains("feedback-error"));
	}

	/** The host's module descriptor: renders a view template with the host's Velocity tools. */
	private static class View implements IssueTabPanelModuleDescriptor {

		private final String template;

		View(String template) {
			this.template = template;
		}

		public String getHtml(String resourceName, Map<String, ?> params) {
			// A fresh engine on each call loads templates from the classpath and discards its log
			// output.
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
			engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
			engine.init();
			VelocityContext context = new VelocityContext();
			// The panel's parameters become template variables; textutils is put after them, so it
			// replaces a parameter of the same name.
			for (Map.Entry<String, ?> each: params.entrySet())
				context.put(each.getKey(), each.getValue());
			context.put("textutils", new TextUtils());
			StringWriter writer = new StringWriter();
			engine.mergeTemplate(template, "UTF-8", context, writer);
			return writer.toString();
		}
	}
}
