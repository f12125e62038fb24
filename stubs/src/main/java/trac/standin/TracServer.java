/*
 * Stand-in Trac server (Trac with its XML-RPC plugin) for the Trac tracker plugin; a
 * real Trac cannot be run here. It answers XML-RPC at <url>/login/xmlrpc behind HTTP basic
 * authentication from tickets and milestones kept in memory: ticket.get/create/update/delete/
 * query/getActions/getTicketFields, ticket.milestone.getAll/get/create/update/delete,
 * ticket.{status,priority,resolution,severity,type}.getAll and ticket.component.getAll/get/create/
 * update/delete. Ticket updates follow Trac's default workflow (leave, accept, resolve, reassign,
 * reopen) and keep their comments, so a test or try can read back what changed. Run alone:
 * java trac.standin.TracServer <port> user=password ...
 */
package trac.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import xmlrpc.standin.XmlRpcHttpServer;
import xmlrpc.standin.XmlRpcHttpServer.Fault;

/**
 * Answers every call from one synchronized execute over in-memory maps, so no state outlives the
 * process; unlike Trac, which checks permissions such as TICKET_CREATE for each action, any user
 * whose password matches may call every method.
 */
public class TracServer implements XmlRpcHttpServer.Handler {

	private static final List<String> STATUSES = Arrays.asList("new", "assigned", "accepted", "reopened", "closed");

	private static final List<String> PRIORITIES = Arrays.asList("blocker", "critical", "major", "minor", "trivial");

	private static final List<String> RESOLUTIONS = Arrays.asList("fixed", "invalid", "wontfix", "duplicate", "worksforme");

	private static final List<String> SEVERITIES = Arrays.asList();

	private static final List<String> TYPES = Arrays.asList("defect", "enhancement", "task");

	private static final List<String> FIELDS = Arrays.asList("summary", "reporter", "owner", "description", "type", 
			"status", "priority", "milestone", "component", "version", "resolution", "keywords", "cc");

	private static class Ticket {

		Date created;

		Date changed;

		final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		final List<String> comments = new ArrayList<String>();
	}

	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	private final Map<Integer, Ticket> tickets = new LinkedHashMap<Integer, Ticket>();

	private final Map<String, Map<String, Object>> milestones = new LinkedHashMap<String, Map<String, Object>>();

	private final Map<String, Map<String, Object>> components = new LinkedHashMap<String, Map<String, Object>>();

	private final XmlRpcHttpServer server;

	private int nextId = 1;

	/** Binds to the loopback address; port 0 picks a free port. */
	public TracServer(int port) throws IOException {
		server = new XmlRpcHttpServer(port, "/login/xmlrpc", this);
		// Trac's XML-RPC answers dates in UTC.
		server.setZone(TimeZone.getTimeZone("GMT"));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** The project URL to give as Trac host in the plugin's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	public void addUser(String user, String password) {
		users.put(user, password);
	}

	/** Adds a new ticket; returns its id. */
	public synchronized int addTicket(String summary, String owner, String type, String priority, String milestone) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("owner", owner);
		attributes.put("type", type);
		attributes.put("priority", priority);
		if (milestone != null)
			attributes.put("milestone", milestone);
		return create(summary, "", attributes, "anonymous");
	}

	/** Adds a milestone that is not completed. */
	public synchronized void addMilestone(String name) {
		milestones.put(name, milestone(name));
	}

	/** A copy of the ticket's fields (with "comments"), or null. */
	public synchronized Map<String, Object> getTicket(int id) {
		Ticket ticket = tickets.get(id);
		if (ticket == null)
			return null;
		Map<String, Object> map = new LinkedHashMap<String, Object>(ticket.attributes);
		map.put("comments", new ArrayList<String>(ticket.comments));
		return map;
	}

	/** A copy of the milestone's fields (completed is a Date or 0), or null. */
	public synchronized Map<String, Object> getMilestone(String name) {
		Map<String, Object> milestone = milestones.get(name);
		return milestone == null ? null : new LinkedHashMap<String, Object>(milestone);
	}

	private static Map<String, Object> milestone(String name) {
		Map<String, Object> milestone = new LinkedHashMap<String, Object>();
		milestone.put("name", name);
		milestone.put("description", "");
		milestone.put("due", 0);
		milestone.put("completed", 0);
		return milestone;
	}

	private int create(String summary, String description, Map<String, Object> attributes, String reporter) {
		Ticket ticket = new Ticket();
		ticket.created = ticket.changed = new Date();
		ticket.attributes.put("status", "new");
		ticket.attributes.put("reporter", reporter);
		ticket.attributes.put("type", "defect");
		ticket.attributes.put("priority", "major");
		ticket.attributes.put("resolution", "");
		for (Map.Entry<String, Object> each: attributes.entrySet()) {
			if (!each.getKey().equals("comment") && !each.getKey().equals("action") && each.getValue() != null)
				ticket.attributes.put(each.getKey(), each.getValue());
		}
		ticket.attributes.put("summary", summary);
		ticket.attributes.put("description", description);
		int id = nextId++;
		tickets.put(id, ticket);
		return id;
	}

	private Ticket ticket(Object id) throws Fault {
		Ticket ticket = tickets.get(id instanceof Number ? ((Number) id).intValue() : Integer.valueOf(id.toString()));
		if (ticket == null)
			throw new Fault(404, "Ticket " + id + " does not exist.");
		return ticket;
	}

	private static List<Object> toArray(int id, Ticket ticket) {
		return Arrays.<Object>asList(id, ticket.created, ticket.changed, new LinkedHashMap<String, Object>(ticket.attributes));
	}

	/** Names of the default workflow's actions open to a ticket in the status. */
	private static List<String> actions(String status) {
		List<String> actions = new ArrayList<String>();
		actions.add("leave");
		if (status.equals("closed")) {
			actions.add("reopen");
		} else {
			actions.add("resolve");
			actions.add("reassign");
			// Trac's default workflow also offers accept to a ticket that is already accepted;
			// here accept is left out in that status, so an update with action accept on an
			// accepted ticket gets a fault.
			if (!status.equals("accepted"))
				actions.add("accept");
		}
		return actions;
	}

	private void update(String user, Ticket ticket, String comment, Map<String, Object> attributes) throws Fault {
		Object value = attributes.get("action");
		String action = value == null ? "leave" : value.toString();
		String status = (String) ticket.attributes.get("status");
		if (!actions(status).contains(action))
			throw new Fault(1, "Action '" + action + "' is not available for a ticket in status " + status + ".");
		for (Map.Entry<String, Object> each: attributes.entrySet()) {
			String name = each.getKey();
			// The _ts value is skipped without any comparison, so an update never fails because
			// the ticket changed after it was read, unlike Trac, which refuses such an update.
			if (name.equals("action") || name.startsWith("action_") || name.equals("comment") || name.equals("_ts"))
				continue;
			if (name.equals("milestone") && !"".equals(each.getValue()) && !milestones.containsKey(String.valueOf(each.getValue())))
				throw new Fault(1, "Milestone " + each.getValue() + " does not exist.");
			ticket.attributes.put(name, each.getValue());
		}
		if (action.equals("accept")) {
			ticket.attributes.put("status", "accepted");
			ticket.attributes.put("owner", user);
		} else if (action.equals("resolve")) {
			Object resolution = attributes.get("action_resolve_resolve_resolution");
			if (resolution == null)
				resolution = attributes.get("resolution");
			if (resolution == null || !RESOLUTIONS.contains(resolution.toString()))
				throw new Fault(1, "A valid resolution is required to resolve a ticket.");
			ticket.attributes.put("status", "closed");
			ticket.attributes.put("resolution", resolution);
		} else if (action.equals("reassign")) {
			Object owner = attributes.get("action_reassign_reassign_owner");
			if (owner == null)
				owner = attributes.get("owner");
			if (owner == null)
				throw new Fault(1, "A new owner is required to reassign a ticket.");
			ticket.attributes.put("status", "assigned");
			ticket.attributes.put("owner", owner);
		} else if (action.equals("reopen")) {
			ticket.attributes.put("status", "reopened");
			ticket.attributes.put("resolution", "");
		}
		if (comment != null && comment.length() != 0)
			ticket.comments.add(comment);
		ticket.changed = new Date();
	}

	/** Trac query language: name=value, name!=value, name~=value joined by &; max and order ignored. */
	private List<Object> query(String query) throws Fault {
		List<Object> ids = new ArrayList<Object>();
		for (Map.Entry<Integer, Ticket> entry: tickets.entrySet()) {
			boolean match = true;
			for (String each: query.split("&")) {
				if (each.trim().length() == 0 || each.startsWith("max=") || each.startsWith("order=") || each.startsWith("desc="))
					continue;
				int index = each.indexOf('=');
				if (index <= 0)
					throw new Fault(1, "Bad query: " + each);
				String name = each.substring(0, index);
				String value = each.substring(index + 1);
				boolean not = name.endsWith("!");
				boolean contains = name.endsWith("~");
				if (not || contains)
					name = name.substring(0, name.length() - 1);
				Object actual = name.equals("id") ? entry.getKey() : entry.getValue().attributes.get(name);
				String text = actual == null ? "" : actual.toString();
				boolean found = contains ? text.contains(value) : Arrays.asList(value.split("\\|")).contains(text);
				match &= not ? !found : found;
			}
			if (match)
				ids.add(entry.getKey());
		}
		return ids;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Object execute(String user, String password, String method, List<Object> params) throws Fault {
		String expected = user == null ? null : users.get(user);
		if (expected == null || !expected.equals(password))
			throw new XmlRpcHttpServer.Unauthorized();
		if (method.equals("ticket.get")) {
			int id = ((Number) params.get(0)).intValue();
			return toArray(id, ticket(id));
		} else if (method.equals("ticket.create")) {
			String summary = (String) params.get(0);
			if (summary == null || summary.trim().length() == 0)
				throw new Fault(1, "Tickets must contain a summary.");
			// Any further parameters, such as Trac's notify flag and time, are ignored, and no
			// field value is checked against the known milestones or types.
			Map<String, Object> attributes = params.size() > 2 ? (Map<String, Object>) params.get(2) : new LinkedHashMap<String, Object>();
			return create(summary, (String) params.get(1), attributes, user);
		} else if (method.equals("ticket.update")) {
			int id = ((Number) params.get(0)).intValue();
			Ticket ticket = ticket(id);
			Map<String, Object> attributes = params.size() > 2 ? (Map<String, Object>) params.get(2) : new LinkedHashMap<String, Object>();
			// Trac's notify, author and time parameters are ignored, and the comment is kept as
			// plain text without its author or time.
			update(user, ticket, (String) params.get(1), attributes);
			return toArray(id, ticket);
		} else if (method.equals("ticket.delete")) {
			ticket(params.get(0));
			tickets.remove(((Number) params.get(0)).intValue());
			return 0;
		} else if (method.equals("ticket.query")) {
			return query(params.isEmpty() ? "status!=closed" : (String) params.get(0));
		} else if (method.equals("ticket.getActions")) {
			List<Object> result = new ArrayList<Object>();
			for (String each: actions((String) ticket(params.get(0)).attributes.get("status")))
				result.add(Arrays.<Object>asList(each, each, "", new ArrayList<Object>()));
			return result;
		} else if (method.equals("ticket.getTicketFields")) {
			List<Object> result = new ArrayList<Object>();
			for (String each: FIELDS) {
				Map<String, Object> field = new LinkedHashMap<String, Object>();
				field.put("name", each);
				field.put("label", each.substring(0, 1).toUpperCase() + each.substring(1));
				// Trac describes fields with fixed choices, such as type, status and priority, as
				// select fields with their options; here every field but description is plain text
				// with no options.
				field.put("type", each.equals("description") ? "textarea" : "text");
				result.add(field);
			}
			return result;
		} else if (method.equals("ticket.milestone.getAll")) {
			return new ArrayList<Object>(milestones.keySet());
		} else if (method.equals("ticket.milestone.get")) {
			Map<String, Object> milestone = milestones.get(params.get(0));
			if (milestone == null)
				throw new Fault(404, "Milestone " + params.get(0) + " does not exist.");
			return milestone;
		} else if (method.equals("ticket.milestone.create") || method.equals("ticket.milestone.update")) {
			String name = (String) params.get(0);
			boolean exists = milestones.containsKey(name);
			if (method.endsWith("create") && exists)
				throw new Fault(1, "Milestone " + name + " already exists.");
			if (method.endsWith("update") && !exists)
				throw new Fault(404, "Milestone " + name + " does not exist.");
			Map<String, Object> milestone = exists ? milestones.get(name) : milestone(name);
			if (params.size() > 1)
				milestone.putAll((Map<String, Object>) params.get(1));
			milestones.put(name, milestone);
			return 0;
		} else if (method.equals("ticket.milestone.delete")) {
			milestones.remove(params.get(0));
			return 0;
		} else if (method.equals("ticket.status.getAll")) {
			return STATUSES;
		} else if (method.equals("ticket.priority.getAll")) {
			return PRIORITIES;
		} else if (method.equals("ticket.resolution.getAll")) {
			return RESOLUTIONS;
		} else if (method.equals("ticket.severity.getAll")) {
			return SEVERITIES;
		} else if (method.equals("ticket.type.getAll")) {
			return TYPES;
		} else if (method.equals("ticket.component.getAll")) {
			return new ArrayList<Object>(components.keySet());
		} else if (method.equals("ticket.component.get")) {
			Map<String, Object> component = components.get(params.get(0));
			if (component == null)
				throw new Fault(404, "Component " + params.get(0) + " does not exist.");
			return component;
		} else if (method.equals("ticket.component.create") || method.equals("ticket.component.update")) {
			String name = (String) params.get(0);
			Map<String, Object> component = components.get(name);
			if (component == null) {
				component = new LinkedHashMap<String, Object>();
				component.put("name", name);
			}
			if (params.size() > 1)
				component.putAll((Map<String, Object>) params.get(1));
			components.put(name, component);
			return 0;
		} else if (method.equals("ticket.component.delete")) {
			components.remove(params.get(0));
			return 0;
		}
		throw new Fault(1, "RPC method \"" + method + "\" not found");
	}

	public static void main(String[] args) throws IOException {
		TracServer server = new TracServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			server.addUser(pair[0], pair.length > 1 ? pair[1] : "");
		}
		server.start();
		System.out.println("Trac stand-in at " + server.getUrl());
	}
}
