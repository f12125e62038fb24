/*
 * Stand-in TeamForge server process for the TeamForge tracker plugin; a real
 * TeamForge cannot be run here. Serves one in-memory TeamForge (InMemoryTeamForge) at
 * <url>/ce-soap50/services/<service> through ObjectRpc; the plugin's SOAP stub factory reaches
 * it for a loopback server URL. The test or try seeds it through getTeamForge(). Run alone (a
 * project argument creates the project with a tracker and a file release package, and prints their ids):
 * java teamforge.standin.TeamForgeServer <port> user=password ... [project:<title>/<tracker>/<package> ...]
 */
package teamforge.standin;

import java.io.IOException;

import com.collabnet.ce.soap50.webservices.InMemoryTeamForge;
import com.sun.net.httpserver.HttpServer;

import standin.rpc.ObjectRpc;

public class TeamForgeServer {

	private final HttpServer server;

	private final InMemoryTeamForge teamForge;

	/** Binds to the loopback address and starts; port 0 picks a free port. */
	public TeamForgeServer(int port) throws IOException {
		teamForge = new InMemoryTeamForge();
		server = ObjectRpc.serve(port, "/ce-soap50/services/", teamForge);
	}

	/** The URL to give as TeamForge server URL in the plugin's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public InMemoryTeamForge getTeamForge() {
		return teamForge;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TeamForgeServer server = new TeamForgeServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("project:")) {
				String[] titles = args[i].substring("project:".length()).split("/", 3);
				String projectId = server.getTeamForge().addProject(titles[0]);
				System.out.println("Project " + titles[0] + ": " + projectId + ", tracker " + titles[1] + ": "
						+ server.getTeamForge().addTracker(projectId, titles[1], null) + ", package " + titles[2] + ": "
						+ server.getTeamForge().addPackage(projectId, titles[2]));
				continue;
			}
			String[] pair = args[i].split("=", 2);
			server.getTeamForge().addUser(pair[0], pair.length > 1 ? pair[1] : "", pair[0], pair[0] + "@localhost");
		}
		System.out.println("TeamForge stand-in at " + server.getUrl());
	}
}
