/*
 * Stand-in Bugzilla server for the Bugzilla tracker plugin; a real Bugzilla cannot
 * be run here. It answers XML-RPC at <url>/xmlrpc.cgi from bugs kept in memory: User.login,
 * Bug.get_bugs / Bug.get (with Bugzilla_login and Bugzilla_password in the call; "permissive"
 * puts unknown ids among the faults instead of failing) and Bug.create (product, component,
 * summary, version, op_sys, platform, priority and severity required). Bugs are made by the test
 * or try through addBug or Bug.create and can be read back with getBug. Run alone:
 * java bugzilla.standin.BugzillaServer <port> login=password ...
 */
package bugzilla.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xmlrpc.standin.XmlRpcHttpServer;
import xmlrpc.standin.XmlRpcHttpServer.Fault;

public class BugzillaServer implements XmlRpcHttpServer.Handler {

	private static final String[] REQUIRED = {"product", "component", "summary", "version", "op_sys", 
		"platform", "priority", "severity"};

	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	private final Map<Integer, Map<String, Object>> bugs = new LinkedHashMap<Integer, Map<String, Object>>();

	private final XmlRpcHttpServer server;

	private int nextId = 1;

	/** Binds to the loopback address; port 0 picks a free port. */
	public BugzillaServer(int port) throws IOException {
		server = new XmlRpcHttpServer(port, "/xmlrpc.cgi", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** The URL to give as Bugzilla host in the plugin's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	public void addUser(String login, String password) {
		users.put(login, password);
	}

	/** Adds a bug in status NEW; returns its id. */
	public synchronized int addBug(String summary, String assignedTo, String priority, String severity) {
		Map<String, Object> bug = new LinkedHashMap<String, Object>();
		bug.put("summary", summary);
		bug.put("assigned_to", assignedTo);
		bug.put("priority", priority);
		bug.put("severity", severity);
		return store(bug);
	}

	private int store(Map<String, Object> bug) {
		int id = nextId++;
		Date now = new Date();
		bug.put("id", id);
		bug.put("status", "NEW");
		bug.put("resolution", "");
		bug.put("creation_time", now);
		bug.put("last_change_time", now);
		bugs.put(id, bug);
		return id;
	}

	/** A copy of the bug's fields, or null. */
	public synchronized Map<String, Object> getBug(int id) {
		Map<String, Object> bug = bugs.get(id);
		return bug == null ? null : new LinkedHashMap<String, Object>(bug);
	}

	private void checkLogin(Object login, Object password) throws Fault {
		String expected = login == null ? null : users.get(login.toString());
		if (expected == null || !expected.equals(password))
			throw new Fault(300, "The username or password you entered is not valid.");
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Object execute(String user, String password, String method, List<Object> params) throws Fault {
		Map<String, Object> args = params.isEmpty() ? new LinkedHashMap<String, Object>() : (Map<String, Object>) params.get(0);
		if (method.equals("User.login")) {
			checkLogin(args.get("login"), args.get("password"));
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("id", 1);
			result.put("token", UUID.randomUUID().toString());
			return result;
		}
		checkLogin(args.get("Bugzilla_login"), args.get("Bugzilla_password"));
		if (method.equals("Bug.get_bugs") || method.equals("Bug.get")) {
			boolean permissive = Boolean.TRUE.equals(args.get("permissive"));
			List<Object> found = new ArrayList<Object>();
			List<Object> faults = new ArrayList<Object>();
			for (Object each: (List<Object>) args.get("ids")) {
				Integer id;
				try {
					id = Integer.valueOf(each.toString().trim());
				} catch (NumberFormatException e) {
					id = null;
				}
				Map<String, Object> bug = id == null ? null : bugs.get(id);
				if (bug != null) {
					found.add(bug);
				} else if (permissive) {
					Map<String, Object> fault = new LinkedHashMap<String, Object>();
					fault.put("id", each);
					fault.put("faultString", "Bug #" + each + " does not exist.");
					fault.put("faultCode", 101);
					faults.add(fault);
				} else {
					throw new Fault(101, "Bug #" + each + " does not exist.");
				}
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("bugs", found);
			result.put("faults", faults);
			return result;
		}
		if (method.equals("Bug.create")) {
			for (String each: REQUIRED) {
				Object value = args.get(each);
				if (value == null || value.toString().length() == 0)
					throw new Fault(50, "You must specify a value for " + each + ".");
			}
			Map<String, Object> bug = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> each: args.entrySet()) {
				if (!each.getKey().startsWith("Bugzilla_"))
					bug.put(each.getKey(), each.getValue());
			}
			if (bug.get("assigned_to") == null)
				bug.put("assigned_to", args.get("Bugzilla_login"));
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("id", store(bug));
			return result;
		}
		throw new Fault(32000, "The method '" + method + "' was not found.");
	}

	public static void main(String[] args) throws IOException {
		BugzillaServer server = new BugzillaServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			server.addUser(pair[0], pair.length > 1 ? pair[1] : "");
		}
		server.start();
		System.out.println("Bugzilla stand-in at " + server.getUrl());
	}
}
