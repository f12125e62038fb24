/*
 * Stand-in Redmine server for the Redmine tracker plugin; a real Redmine cannot be
 * run here. It serves Redmine's REST API in XML behind HTTP basic authentication from issues kept
 * in memory: GET /issues/{id}.xml (404 for an unknown issue), POST /projects/{project}/issues.xml
 * (201 with the created issue; 404 for an unknown project, 422 without subject),
 * GET /enumerations/issue_priorities.xml, /issue_statuses.xml, /trackers.xml, /custom_fields.xml
 * and /users.xml?name=. Issues are made by the test or try through addIssue or the POST, and can
 * be read back with getIssue. Run alone:
 * java redmine.standin.RedmineServer <port> project login=password ...
 */
package redmine.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RedmineServer {

	private static final String[] PRIORITIES = {"Low", "Normal", "High", "Urgent", "Immediate"};

	private static final String[] STATUSES = {"New", "In Progress", "Resolved", "Feedback", "Closed", "Rejected"};

	private static final String[] TRACKERS = {"Bug", "Feature", "Support"};

	private static final Pattern ISSUE_PATH = Pattern.compile("/issues/(\\d+)\\.xml");

	private static final Pattern CREATE_PATH = Pattern.compile("/projects/([^/]+)/issues\\.xml");

	private static class Issue {

		int id;

		String project;

		String subject;

		String description;

		int trackerId = 1;

		int statusId = 1;

		int priorityId = 2;

		String author;

		Integer assignedToId;

		Date created;

		Date updated;

		final Map<Integer, String> customValues = new LinkedHashMap<Integer, String>();
	}

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

	private final List<String> logins = new ArrayList<String>();

	private final Set<String> projects = ConcurrentHashMap.newKeySet();

	private final List<String> customFields = new ArrayList<String>();

	private final Map<Integer, Issue> issues = new LinkedHashMap<Integer, Issue>();

	private final HttpServer server;

	private int nextId = 1;

	/** Binds to the loopback address; port 0 picks a free port. */
	public RedmineServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					send(exchange, 500, "<errors><error>" + escape(String.valueOf(e)) + "</error></errors>");
				} finally {
					exchange.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The URL to give as Redmine server URL in the plugin's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void addUser(String login, String password) {
		passwords.put(login, password);
		logins.add(login);
	}

	public void addProject(String identifier) {
		projects.add(identifier);
	}

	/** Adds a custom field; its id is its position, from 1. */
	public synchronized int addCustomField(String name) {
		customFields.add(name);
		return customFields.size();
	}

	/** Adds an issue in status New with priority Normal; returns its id. */
	public synchronized int addIssue(String project, String subject, String tracker, String author) {
		Issue issue = new Issue();
		issue.project = project;
		issue.subject = subject;
		issue.trackerId = indexOf(TRACKERS, tracker);
		issue.author = author;
		return store(issue);
	}

	/** The issue as Redmine's XML, or null. */
	public synchronized String getIssue(int id) {
		Issue issue = issues.get(id);
		return issue == null ? null : toXml(issue);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name))
				return i + 1;
		}
		throw new IllegalArgumentException("Unknown name: " + name);
	}

	private int store(Issue issue) {
		issue.id = nextId++;
		issue.created = issue.updated = new Date();
		issues.put(issue.id, issue);
		return issue.id;
	}

	private synchronized void serve(HttpExchange exchange) throws Exception {
		// Only HTTP Basic credentials are accepted, and a request without valid ones always gets
		// 401. Real Redmine also takes an API key from the X-Redmine-API-Key header or the key
		// parameter, and can serve public data without any login.
		String login = authenticate(exchange);
		if (login == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Redmine API\"");
			send(exchange, 401, "");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Matcher m = ISSUE_PATH.matcher(path);
		if (method.equals("GET") && m.matches()) {
			Issue issue = issues.get(Integer.valueOf(m.group(1)));
			if (issue == null)
				send(exchange, 404, "");
			else
				send(exchange, 200, toXml(issue));
			return;
		}
		m = CREATE_PATH.matcher(path);
		if (method.equals("POST") && m.matches()) {
			if (!projects.contains(m.group(1))) {
				send(exchange, 404, "");
				return;
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			Issue issue = new Issue();
			issue.project = m.group(1);
			issue.author = login;
			List<String> errors = new ArrayList<String>();
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				String name = e.getNodeName();
				String text = e.getTextContent().trim();
				if (name.equals("subject"))
					issue.subject = text;
				else if (name.equals("description"))
					issue.description = e.getTextContent();
				else if (name.equals("priority_id"))
					issue.priorityId = checkId(text, PRIORITIES.length, "Priority", errors);
				else if (name.equals("tracker_id"))
					issue.trackerId = checkId(text, TRACKERS.length, "Tracker", errors);
				else if (name.equals("status_id"))
					issue.statusId = checkId(text, STATUSES.length, "Status", errors);
				else if (name.equals("assigned_to_id"))
					issue.assignedToId = checkId(text, logins.size(), "Assignee", errors);
				else if (name.equals("author_id"))
					issue.author = logins.get(checkId(text, logins.size(), "Author", errors) - 1);
				else if (name.equals("custom_fields"))
					readCustomFields(e, issue, errors);
			}
			if (issue.subject == null || issue.subject.length() == 0)
				errors.add("Subject cannot be blank");
			if (!errors.isEmpty()) {
				StringBuilder sb = new StringBuilder("<errors type=\"array\">");
				for (String each: errors)
					sb.append("<error>").append(escape(each)).append("</error>");
				send(exchange, 422, sb.append("</errors>").toString());
				return;
			}
			store(issue);
			send(exchange, 201, toXml(issue));
			return;
		}
		if (!method.equals("GET")) {
			send(exchange, 405, "");
			return;
		}
		if (path.equals("/enumerations/issue_priorities.xml")) {
			send(exchange, 200, named("issue_priorities", "issue_priority", PRIORITIES));
		} else if (path.equals("/issue_statuses.xml")) {
			send(exchange, 200, named("issue_statuses", "issue_status", STATUSES));
		} else if (path.equals("/trackers.xml")) {
			send(exchange, 200, named("trackers", "tracker", TRACKERS));
		} else if (path.equals("/custom_fields.xml")) {
			// Any authenticated login may read the custom fields here, and each field carries only
			// an id and a name. Real Redmine requires admin rights for this endpoint and returns
			// the full field definitions.
			send(exchange, 200, named("custom_fields", "custom_field", customFields.toArray(new String[0])));
		} else if (path.equals("/users.xml")) {
			String name = query(exchange, "name");
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><users type=\"array\">");
			for (int i = 0; i < logins.size(); i++) {
				if (name == null || logins.get(i).contains(name))
					sb.append("<user><id>").append(i + 1).append("</id><login>").append(escape(logins.get(i))).append("</login></user>");
			}
			send(exchange, 200, sb.append("</users>").toString());
		} else {
			send(exchange, 404, "");
		}
	}

	private void readCustomFields(Element element, Issue issue, List<String> errors) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element field = (Element) n;
			int id = checkId(field.getAttribute("id"), customFields.size(), "Custom field", errors);
			StringBuilder value = new StringBuilder();
			for (Node v = field.getFirstChild(); v != null; v = v.getNextSibling()) {
				if (v instanceof Element && v.getNodeName().equals("value"))
					value.append(v.getTextContent());
			}
			issue.customValues.put(id, value.toString());
		}
	}

	private static int checkId(String text, int count, String what, List<String> errors) {
		try {
			int id = Integer.parseInt(text.trim());
			if (id >= 1 && id <= count)
				return id;
		} catch (NumberFormatException e) {
			// reported below
		}
		errors.add(what + " is invalid: " + text);
		return 1;
	}

	private String authenticate(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		if (colon < 0)
			return null;
		String login = decoded.substring(0, colon);
		String expected = passwords.get(login);
		return expected != null && expected.equals(decoded.substring(colon + 1)) ? login : null;
	}

	private static String query(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null)
			return null;
		for (String each: query.split("&")) {
			int index = each.indexOf('=');
			if (index > 0 && each.substring(0, index).equals(name))
				return URLDecoder.decode(each.substring(index + 1), "UTF-8");
		}
		return null;
	}

	private static String named(String list, String item, String[] names) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(list).append(" type=\"array\">");
		for (int i = 0; i < names.length; i++) {
			sb.append('<').append(item).append("><id>").append(i + 1).append("</id><name>")
				.append(escape(names[i])).append("</name></").append(item).append('>');
		}
		return sb.append("</").append(list).append('>').toString();
	}

	private String toXml(Issue issue) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><issue>");
		sb.append("<id>").append(issue.id).append("</id>");
		// The project id is always 1, and its name is the identifier taken from the request path.
		// Real Redmine gives the project's own id and its display name.
		sb.append("<project id=\"1\" name=\"").append(escape(issue.project)).append("\"/>");
		sb.append("<tracker id=\"").append(issue.trackerId).append("\" name=\"").append(TRACKERS[issue.trackerId - 1]).append("\"/>");
		sb.append("<status id=\"").append(issue.statusId).append("\" name=\"").append(STATUSES[issue.statusId - 1]).append("\"/>");
		sb.append("<priority id=\"").append(issue.priorityId).append("\" name=\"").append(PRIORITIES[issue.priorityId - 1]).append("\"/>");
		if (issue.author != null)
			sb.append("<author id=\"").append(logins.indexOf(issue.author) + 1).append("\" name=\"").append(escape(issue.author)).append("\"/>");
		if (issue.assignedToId != null)
			sb.append("<assigned_to id=\"").append(issue.assignedToId).append("\" name=\"").append(escape(logins.get(issue.assignedToId - 1))).append("\"/>");
		sb.append("<subject>").append(escape(issue.subject)).append("</subject>");
		sb.append("<description>").append(escape(issue.description == null ? "" : issue.description)).append("</description>");
		if (!issue.customValues.isEmpty()) {
			sb.append("<custom_fields type=\"array\">");
			for (Map.Entry<Integer, String> each: issue.customValues.entrySet()) {
				sb.append("<custom_field id=\"").append(each.getKey()).append("\" name=\"")
					.append(escape(customFields.get(each.getKey() - 1))).append("\"><value>")
					.append(escape(each.getValue())).append("</value></custom_field>");
			}
			sb.append("</custom_fields>");
		}
		sb.append("<created_on>").append(format.format(issue.created)).append("</created_on>");
		sb.append("<updated_on>").append(format.format(issue.updated)).append("</updated_on>");
		return sb.append("</issue>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length != 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	public static void main(String[] args) throws IOException {
		RedmineServer server = new RedmineServer(Integer.parseInt(args[0]));
		server.addProject(args[1]);
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			server.addUser(pair[0], pair.length > 1 ? pair[1] : "");
		}
		server.start();
		System.out.println("Redmine stand-in at " + server.getUrl());
	}
}
