/*
 * Stand-in JIRA server process for the JIRA tracker plugin and tries of the JIRA add-on; a real
 * JIRA cannot be run here. Serves one in-memory JIRA (InMemoryJiraSoapService)
 * at <url>/rpc/soap/jirasoapservice-v2 through ObjectRpc; the plugin's locator reaches it for a
 * loopback server URL. The test or try seeds it through getJira(). Run alone (a project argument
 * creates a project with that key):
 * java jira.standin.JiraServer <port> user=password ... [project:<KEY> ...]
 */
package jira.standin;

import java.io.IOException;

import org.swift.common.soap.jira.InMemoryJiraSoapService;

import com.sun.net.httpserver.HttpServer;

import standin.rpc.ObjectRpc;

public class JiraServer {

	private static final String SOAP_PATH = "/rpc/soap/jirasoapservice-v2";

	private final HttpServer server;

	private final InMemoryJiraSoapService jira;

	/** Binds to the loopback address and starts; port 0 picks a free port. */
	public JiraServer(int port) throws IOException {
		jira = new InMemoryJiraSoapService();
		server = ObjectRpc.serve(port, SOAP_PATH, jira);
	}

	/** The URL to give as JIRA server URL in the plugin's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public InMemoryJiraSoapService getJira() {
		return jira;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		JiraServer server = new JiraServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("project:")) {
				server.getJira().addProject(args[i].substring("project:".length()));
				continue;
			}
			String[] pair = args[i].split("=", 2);
			server.getJira().addUser(pair[0], pair.length > 1 ? pair[1] : "", pair[0], pair[0] + "@localhost");
		}
		System.out.println("JIRA stand-in at " + server.getUrl());
	}
}
