package com.welremex.quickbuild.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What is saved stays: a configuration and a user saved through REST come back after the server restarts. */
public class PersistenceIT {

	@Test
	public void savedConfigurationAndUserSurviveARestart() throws Exception {
		TestServer server = TestServer.plain();
		long configuration = server.createConfiguration("kept", TestServer.commandStep("echo kept"));
		server.rest("POST", "/users", "<com.welremex.quickbuild.model.User><name>keeper</name><fullName>Kept User</fullName>"
				+ "<password>secret</password><pluginSettingDOMs/></com.welremex.quickbuild.model.User>");
		server.restart();
		assertTrue(server.rest("GET", "/configurations/" + configuration, null).contains("echo kept"));
		assertTrue(server.rest("GET", "/users", null).contains("<fullName>Kept User</fullName>"));
	}
	
}
