package com.welremex.quickbuild.it;

import static com.welremex.quickbuild.it.WebUiIT.link;
import static com.welremex.quickbuild.it.WebUiIT.open;
import static com.welremex.quickbuild.it.WebUiIT.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/** Web UI jobs over HTTP: group authorisations decide which configurations a user sees; node user attributes. */
public class WebUi2IT {

	@Test
	public void configurationWithoutAuthorisationIsHidden() throws Exception {
		TestServer server = TestServer.get();
		long seen = server.createConfiguration("web-seen"), hidden = server.createConfiguration("web-hidden");
		String groupId = null, userId = null;
		try {
			WebUiIT.signIn(server);
			Page users = open(server.url + "/administration/users");
			post(open(new URL(new URL(users.url), link(users, "addNew")).toString()), "userEditor:properties:0:editor:editor:wrapper:input",
					"web-viewer", "userEditor:properties:1:editor:editor:input", "pw", "userEditor:properties:1:editor:editor:confirmRow:confirm", "pw");
			Page groups = open(server.url + "/administration/groups");
			post(open(new URL(new URL(groups.url), link(groups, "addNew")).toString()), "groupEditor:properties:0:editor:editor:wrapper:input",
					"web-viewers", "membershipEditor:properties:0:editor:editor:wrapper:input", "web-viewer");
			groupId = idOf(server.rest("GET", "/groups", null), "web-viewers");
			userId = idOf(server.rest("GET", "/users", null), "web-viewer");
			server.rest("POST", "/authorizations", "<com.welremex.quickbuild.model.Authorization><configuration>" + seen 
					+ "</configuration><group>" + groupId + "</group><permissions/></com.welremex.quickbuild.model.Authorization>");
			
			post(open(server.url + "/signout"), "userName", "web-viewer", "password", "pw");
			Page page = open(server.url + "/dashboard");
			assertTrue(page.html, page.html.contains("web-seen") && !page.html.contains("web-hidden"));
			assertTrue(open(server.url + "/overview/" + seen).html.contains("<title>QuickBuild - root/web-seen</title>"));
			assertTrue(open(server.url + "/overview/" + hidden).html.contains("<title>Access Denied - QuickBuild</title>"));
		} finally {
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
		String node = TestServer.between(open(server.url + "/dashboard").html, "grid/active_nodes/", "/log");
		String url = server.url + "/grid/active_nodes/" + node + "/user_attributes";
		Page page = post(open(url), "attributes", "web-label=yes\nbroken");
		assertTrue(page.html, page.html.contains("Line &#039;broken&#039; is not in form of name=value.") 
				|| page.html.contains("Line 'broken' is not in form of name=value."));
		assertFalse(open(url).html.contains("web-label=yes"));
		post(open(url), "attributes", "web-label=yes");
		assertTrue(open(url).html.contains("web-label=yes"));
		post(open(url), "attributes", "");
		assertEquals(-1, open(url).html.indexOf("web-label"));
	}
	
	/** The id of the entity with the given name in a REST list. */
	private static String idOf(String xml, String name) {
		String before = xml.substring(0, xml.indexOf("<name>" + name + "</name>"));
		return TestServer.between(before.substring(before.lastIndexOf("<id>")), "<id>", "</id>");
	}
	
}
