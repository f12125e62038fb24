package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
		assertTrue(server.rest("GET", "/builds?configuration_id=" + id + "&count=5", null).contains("<id>" + build + "</id>"));
		assertTrue(server.call("GET", "/download/" + build + "/log", null, null).contains("from-rest"));

		// another host name, so that the setup's session cookie is not sent
		HttpURLConnection anonymous = (HttpURLConnection) new URL(server.url.replace("localhost", "127.0.0.1") 
				+ "/rest/version").openConnection();
		assertEquals(401, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		try {
			server.rest("POST", "/configurations", "<com.welremex.quickbuild.model.Configuration><parent>1</parent><name");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": 500 "));
		}
	}
	
}
