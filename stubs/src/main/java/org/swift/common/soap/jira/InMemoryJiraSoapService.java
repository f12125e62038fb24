/*
 * Answers the SOAP calls from maps held in one object whose state-touching methods are
 * synchronized on it, so a test seeding data and the plugin calling the API work on the same
 * state. Each API call first turns its token into a user name through user(), and lookups of
 * projects, issues and versions throw instead of returning null. Nothing is written to disk:
 * instances from forEndpoint are kept in a static map for the life of the process, keyed by the
 * server URL with the SOAP path and trailing slashes removed. Unlike a real JIRA, no permissions,
 * field configurations or screens are modelled, so any logged-in user may read and change
 * everything.
 */
package org.swift.common.soap.jira;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for a JIRA server reached through the SOAP v2 API, which cannot be had here. It is an
 * in-memory JIRA with the default workflow (Open, In Progress, Reopened, Resolved, Closed): it
 * keeps projects, issues, versions, components, custom fields, saved filters, comments and
 * worklogs, all created through the API or through the seeding methods a test or try calls.
 * One instance per server URL; the locator hands it out for "<server>/rpc/soap/jirasoapservice-v2".
 */
public class InMemoryJiraSoapService implements JiraSoapService {

	private static final String SOAP_PATH = "/rpc/soap/jirasoapservice-v2";

	private static final Map<String, InMemoryJiraSoapService> servers = new HashMap<String, InMemoryJiraSoapService>();

	private final Map<String, String> passwords = new HashMap<String, String>();

	private final Map<String, RemoteUser> users = new LinkedHashMap<String, RemoteUser>();

	private final Map<String, String> tokens = new HashMap<String, String>();

	private final Map<String, RemoteProject> projects = new LinkedHashMap<String, RemoteProject>();

	private final Map<String, RemoteIssue> issues = new LinkedHashMap<String, RemoteIssue>();

	private final Map<String, List<RemoteVersion>> versions = new HashMap<String, List<RemoteVersion>>();

	private final Map<String, List<RemoteComponent>> components = new HashMap<String, List<RemoteComponent>>();

	private final List<RemoteField> customFields = new ArrayList<RemoteField>();

	private final List<RemoteFilter> filters = new ArrayList<RemoteFilter>();

	private final Map<String, String> filterQueries = new HashMap<String, String>();

	private final Map<String, List<RemoteComment>> comments = new HashMap<String, List<RemoteComment>>();

	private final Map<String, List<RemoteWorklog>> worklogs = new HashMap<String, List<RemoteWorklog>>();

	private final Map<String, Integer> issueCounters = new HashMap<String, Integer>();

	private long nextId = 10000;

	private final RemoteIssueType[] issueTypes = {
			constant(new RemoteIssueType(), "1", "Bug"), constant(new RemoteIssueType(), "2", "New Feature"),
			constant(new RemoteIssueType(), "3", "Task"), constant(new RemoteIssueType(), "4", "Improvement")};

	private final RemoteIssueType[] subTaskTypes = {subTask(constant(new RemoteIssueType(), "5", "Sub-task"))};

	private final RemotePriority[] priorities = {
			constant(new RemotePriority(), "1", "Blocker"), constant(new RemotePriority(), "2", "Critical"),
			constant(new RemotePriority(), "3", "Major"), constant(new RemotePriority(), "4", "Minor"),
			constant(new RemotePriority(), "5", "Trivial")};

	private final RemoteResolution[] resolutions = {
			constant(new RemoteResolution(), "1", "Fixed"), constant(new RemoteResolution(), "2", "Won't Fix"),
			constant(new RemoteResolution(), "3", "Duplicate"), constant(new RemoteResolution(), "4", "Incomplete"),
			constant(new RemoteResolution(), "5", "Cannot Reproduce")};

	private final RemoteStatus[] statuses = {
			constant(new RemoteStatus(), "1", "Open"), constant(new RemoteStatus(), "3", "In Progress"),
			constant(new RemoteStatus(), "4", "Reopened"), constant(new RemoteStatus(), "5", "Resolved"),
			constant(new RemoteStatus(), "6", "Closed")};

	/** Default workflow: action id, name, statuses it starts from, status it leads to. */
	private static final String[][] WORKFLOW = {
			{"4", "Start Progress", "1,4", "3"},
			{"301", "Stop Progress", "3", "1"},
			{"5", "Resolve Issue", "1,3,4", "5"},
			{"2", "Close Issue", "1,3,4,5", "6"},
			{"3", "Reopen Issue", "5,6", "4"}};

	/**
	 * The in-memory server for a server URL or SOAP endpoint address, created on first use.
	 */
	public static synchronized InMemoryJiraSoapService forEndpoint(String address) {
		String key = address;
		if (key.endsWith(SOAP_PATH))
			key = key.substring(0, key.length() - SOAP_PATH.length());
		while (key.endsWith("/"))
			key = key.substring(0, key.length() - 1);
		InMemoryJiraSoapService server = servers.get(key);
		if (server == null) {
			server = new InMemoryJiraSoapService();
			servers.put(key, server);
		}
		return server;
	}

	private static <T extends AbstractRemoteConstant> T constant(T c, String id, String name) {
		c.setId(id);
		c.setName(name);
		c.setIcon("/images/icons/" + name.toLowerCase(Locale.ENGLISH).replace(' ', '_') + ".gif");
		return c;
	}

	private static RemoteIssueType subTask(RemoteIssueType type) {
		type.setSubTask(true);
		return type;
	}

	// ---- seeding, for the test or try that plays the server's users ----

	/** Registers an account. While no account is registered, any user name and password log in. */
	public synchronized void addUser(String name, String password, String fullName, String email) {
		RemoteUser user = new RemoteUser();
		user.setName(name);
		user.setFullname(fullName);
		user.setEmail(email);
		users.put(name, user);
		passwords.put(name, password);
	}

	public synchronized void addProject(String key) {
		RemoteProject p = new RemoteProject();
		p.setId(String.valueOf(nextId++));
		p.setKey(key.toUpperCase(Locale.ENGLISH));
		p.setName(p.getKey());
		projects.put(p.getKey(), p);
	}

	public synchronized RemoteComponent addComponent(String projectKey, String name) {
		RemoteComponent c = new RemoteComponent();
		c.setId(String.valueOf(nextId++));
		c.setName(name);
		list(components, projectKey).add(c);
		return c;
	}

	public synchronized RemoteField addCustomField(String name) {
		RemoteField f = new RemoteField();
		f.setId("customfield_" + (nextId++));
		f.setName(name);
		customFields.add(f);
		return f;
	}

	/** Adds a saved filter that runs the given query (the subset of JQL getIssuesFromJqlSearch knows). */
	public synchronized RemoteFilter addFilter(String name, String jql) {
		RemoteFilter f = new RemoteFilter();
		f.setId(String.valueOf(nextId++));
		f.setName(name);
		filters.add(f);
		filterQueries.put(f.getId(), jql);
		return f;
	}

	public synchronized List<RemoteComment> getComments(String issueKey) {
		return new ArrayList<RemoteComment>(list(comments, issueKey));
	}

	public synchronized List<RemoteWorklog> getWorklogs(String issueKey) {
		return new ArrayList<RemoteWorklog>(list(worklogs, issueKey));
	}

	private static <T> List<T> list(Map<String, List<T>> map, String key) {
		List<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(key, list);
		}
		return list;
	}

	// ---- session ----

	private String user(String token) throws RemoteAuthenticationException {
		String user = token == null ? null : tokens.get(token);
		if (user == null)
			throw new RemoteAuthenticationException("Invalid or expired token");
		return user;
	}

	@Override
	public synchronized String login(String user, String password) throws RemoteException {
		if (user == null || user.length() == 0)
			throw new RemoteAuthenticationException("User name is required");
		if (!passwords.isEmpty() && !password(user, password))
			throw new RemoteAuthenticationException("Invalid username or password");
		// A token stays valid until logout removes it, whereas a real JIRA also drops a session
		// token after a period without use.
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	private boolean password(String user, String password) {
		String expected = passwords.get(user);
		return expected != null && expected.equals(password);
	}

	@Override
	public synchronized boolean logout(String token) throws RemoteException {
		return tokens.remove(token) != null;
	}

	@Override
	public synchronized RemoteUser getUser(String token, String userName) throws RemoteException {
		user(token);
		return users.get(userName);
	}

	// ---- projects ----

	@Override
	public synchronized RemoteProject[] getProjectsNoSchemes(String token) throws RemoteException {
		user(token);
		return projects.values().toArray(new RemoteProject[projects.size()]);
	}

	@Override
	public synchronized RemoteProject getProjectById(String token, long id) throws RemoteException {
		user(token);
		for (RemoteProject each: projects.values()) {
			if (each.getId().equals(String.valueOf(id)))
				return each;
		}
		throw new RemoteException("No project with id " + id);
	}

	@Override
	public synchronized RemoteProject getProjectByKey(String token, String projectKey) throws RemoteException {
		user(token);
		return project(projectKey);
	}

	private RemoteProject project(String projectKey) throws RemoteException {
		RemoteProject project = projectKey == null ? null : projects.get(projectKey.toUpperCase(Locale.ENGLISH));
		if (project == null)
			throw new RemoteException("No project with key " + projectKey);
		return project;
	}

	@Override
	public synchronized RemoteProject createProjectFromObject(String token, RemoteProject project) throws RemoteException {
		user(token);
		if (project.getKey() == null || !project.getKey().matches("[A-Z][A-Z]+"))
			throw new RemoteValidationException("Invalid project key: " + project.getKey());
		if (projects.containsKey(project.getKey()))
			throw new RemoteValidationException("Project " + project.getKey() + " already exists");
		project.setId(String.valueOf(nextId++));
		projects.put(project.getKey(), project);
		return project;
	}

	@Override
	public synchronized void deleteProject(String token, String projectKey) throws RemoteException {
		user(token);
		project(projectKey);
		// Only the project entry is removed; its issues, versions, components and issue counter
		// stay in memory, while a real JIRA deletes a project's issues along with it.
		projects.remove(projectKey.toUpperCase(Locale.ENGLISH));
	}

	@Override
	public synchronized RemoteComponent[] getComponents(String token, String projectKey) throws RemoteException {
		user(token);
		project(projectKey);
		List<RemoteComponent> list = list(components, projectKey.toUpperCase(Locale.ENGLISH));
		return list.toArray(new RemoteComponent[list.size()]);
	}

	// ---- issues ----

	private RemoteIssue issue(String issueKey) throws RemoteException {
		RemoteIssue issue = issueKey == null ? null : issues.get(issueKey.toUpperCase(Locale.ENGLISH));
		if (issue == null)
			throw new RemotePermissionException("This issue does not exist or you don't have permission to view it: " + issueKey);
		return issue;
	}

	@Override
	public synchronized RemoteIssue getIssue(String token, String issueKey) throws RemoteException {
		user(token);
		return issue(issueKey);
	}

	@Override
	public synchronized RemoteIssue createIssue(String token, RemoteIssue issue) throws RemoteException {
		String user = user(token);
		RemoteProject project = project(issue.getProject());
		// Only the project, the summary and the issue type are checked. Other fields in the issue,
		// such as assignee, components or custom field values, are stored as sent, where a real
		// JIRA validates them against the project's configuration.
		if (issue.getSummary() == null || issue.getSummary().trim().length() == 0)
			throw new RemoteValidationException("You must specify a summary of the issue.");
		if (issue.getType() == null || find(issueTypes, issue.getType()) == null && find(subTaskTypes, issue.getType()) == null)
			throw new RemoteValidationException("Invalid issue type: " + issue.getType());
		Integer counter = issueCounters.get(project.getKey());
		counter = counter == null ? 1 : counter + 1;
		issueCounters.put(project.getKey(), counter);
		issue.setId(String.valueOf(nextId++));
		issue.setKey(project.getKey() + "-" + counter);
		issue.setProject(project.getKey());
		issue.setStatus("1");
		if (issue.getPriority() == null)
			issue.setPriority("3");
		if (issue.getReporter() == null)
			issue.setReporter(user);
		// JIRA answers empty lists, not absent ones, for an issue without versions or components.
		if (issue.getFixVersions() == null)
			issue.setFixVersions(new RemoteVersion[0]);
		if (issue.getAffectsVersions() == null)
			issue.setAffectsVersions(new RemoteVersion[0]);
		if (issue.getComponents() == null)
			issue.setComponents(new RemoteComponent[0]);
		Calendar now = Calendar.getInstance();
		issue.setCreated(now);
		issue.setUpdated(now);
		issues.put(issue.getKey(), issue);
		return issue;
	}

	@Override
	public synchronized RemoteIssue updateIssue(String token, String issueKey, RemoteFieldValue[] values) throws RemoteException {
		user(token);
		RemoteIssue issue = issue(issueKey);
		apply(issue, values);
		issue.setUpdated(Calendar.getInstance());
		return issue;
	}

	private void apply(RemoteIssue issue, RemoteFieldValue[] values) throws RemoteException {
		if (values == null)
			return;
		for (RemoteFieldValue each: values) {
			String id = each.getId();
			String[] v = each.getValues() == null ? new String[0] : each.getValues();
			String first = v.length == 0 ? null : v[0];
			if ("summary".equals(id))
				issue.setSummary(first);
			else if ("description".equals(id))
				issue.setDescription(first);
			else if ("environment".equals(id))
				issue.setEnvironment(first);
			else if ("assignee".equals(id))
				issue.setAssignee(first);
			else if ("reporter".equals(id))
				issue.setReporter(first);
			else if ("priority".equals(id))
				issue.setPriority(required(priorities, first, "priority"));
			else if ("resolution".equals(id))
				issue.setResolution(first == null ? null : required(resolutions, first, "resolution"));
			else if ("issuetype".equals(id) || "type".equals(id))
				issue.setType(required(issueTypes, first, "issue type"));
			else if ("duedate".equals(id))
				issue.setDuedate(parseDate(first));
			else if ("fixVersions".equals(id))
				issue.setFixVersions(versions(issue.getProject(), v));
			else if ("versions".equals(id) || "affectsVersions".equals(id) || "affectVersions".equals(id))
				issue.setAffectsVersions(versions(issue.getProject(), v));
			else if ("components".equals(id))
				issue.setComponents(components(issue.getProject(), v));
			else if (id != null && id.startsWith("customfield_"))
				setCustomField(issue, id, v);
			else
				throw new RemoteValidationException("Field '" + id + "' can not be set");
		}
	}

	private Calendar parseDate(String text) throws RemoteValidationException {
		if (text == null || text.length() == 0)
			return null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat("d/MMM/yy", Locale.ENGLISH).parse(text));
			return cal;
		} catch (ParseException e) {
			throw new RemoteValidationException("Invalid date '" + text + "', expected d/MMM/yy");
		}
	}

	private void setCustomField(RemoteIssue issue, String id, String[] values) throws RemoteException {
		boolean known = false;
		for (RemoteField each: customFields)
			known |= each.getId().equals(id);
		if (!known)
			throw new RemoteValidationException("No custom field " + id);
		List<RemoteCustomFieldValue> list = new ArrayList<RemoteCustomFieldValue>();
		if (issue.getCustomFieldValues() != null) {
			for (RemoteCustomFieldValue each: issue.getCustomFieldValues()) {
				if (!id.equals(each.getCustomfieldId()))
					list.add(each);
			}
		}
		RemoteCustomFieldValue value = new RemoteCustomFieldValue();
		value.setCustomfieldId(id);
		value.setValues(values);
		list.add(value);
		issue.setCustomFieldValues(list.toArray(new RemoteCustomFieldValue[list.size()]));
	}

	private RemoteVersion[] versions(String projectKey, String[] ids) throws RemoteException {
		List<RemoteVersion> result = new ArrayList<RemoteVersion>();
		for (String id: ids) {
			RemoteVersion found = null;
			for (RemoteVersion each: list(versions, projectKey)) {
				if (each.getId().equals(id) || each.getName().equals(id))
					found = each;
			}
			if (found == null)
				throw new RemoteValidationException("Version '" + id + "' is not valid for project " + projectKey);
			result.add(found);
		}
		return result.toArray(new RemoteVersion[result.size()]);
	}

	private RemoteComponent[] components(String projectKey, String[] ids) throws RemoteException {
		List<RemoteComponent> result = new ArrayList<RemoteComponent>();
		for (String id: ids) {
			RemoteComponent found = null;
			for (RemoteComponent each: list(components, projectKey)) {
				if (each.getId().equals(id) || each.getName().equals(id))
					found = each;
			}
			if (found == null)
				throw new RemoteValidationException("Component '" + id + "' is not valid for project " + projectKey);
			result.add(found);
		}
		return result.toArray(new RemoteComponent[result.size()]);
	}

	private static <T extends AbstractNamedRemoteEntity> T find(T[] list, String idOrName) {
		for (T each: list) {
			if (each.getId().equals(idOrName) || each.getName().equalsIgnoreCase(idOrName))
				return each;
		}
		return null;
	}

	private static String required(AbstractNamedRemoteEntity[] list, String idOrName, String what) throws RemoteValidationException {
		AbstractNamedRemoteEntity found = idOrName == null ? null : find(list, idOrName);
		if (found == null)
			throw new RemoteValidationException("Invalid " + what + ": " + idOrName);
		return found.getId();
	}

	@Override
	public synchronized void addComment(String token, String issueKey, RemoteComment comment) throws RemoteException {
		String user = user(token);
		RemoteIssue issue = issue(issueKey);
		comment.setId(String.valueOf(nextId++));
		comment.setAuthor(user);
		comment.setCreated(Calendar.getInstance());
		list(comments, issue.getKey()).add(comment);
	}

	@Override
	public synchronized RemoteWorklog addWorklogAndAutoAdjustRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
		String user = user(token);
		RemoteIssue issue = issue(issueKey);
		// Only the worklog is recorded. Despite the method name, no remaining estimate is kept or
		// reduced here, unlike a real JIRA, which lowers the issue's remaining estimate by the
		// time spent.
		worklog.setTimeSpentInSeconds(parseDuration(worklog.getTimeSpent()));
		worklog.setId(String.valueOf(nextId++));
		worklog.setAuthor(user);
		worklog.setCreated(Calendar.getInstance());
		list(worklogs, issue.getKey()).add(worklog);
		return worklog;
	}

	/** "1w 2d 3h 20m" in JIRA's default time tracking: 5-day weeks of 8-hour days. */
	private static long parseDuration(String text) throws RemoteValidationException {
		if (text == null || text.trim().length() == 0)
			throw new RemoteValidationException("Time spent is required");
		Matcher m = Pattern.compile("(\\d+)\\s*([wdhm])").matcher(text.toLowerCase(Locale.ENGLISH));
		long seconds = 0;
		int end = 0;
		while (m.find()) {
			if (text.substring(end, m.start()).trim().length() != 0)
				break;
			long n = Long.parseLong(m.group(1));
			char unit = m.group(2).charAt(0);
			seconds += n * (unit == 'w' ? 5 * 8 * 3600 : unit == 'd' ? 8 * 3600 : unit == 'h' ? 3600 : 60);
			end = m.end();
		}
		if (end == 0 || text.substring(end).trim().length() != 0)
			throw new RemoteValidationException("Invalid time duration: " + text);
		return seconds;
	}

	@Override
	public synchronized RemoteNamedObject[] getAvailableActions(String token, String issueKey) throws RemoteException {
		user(token);
		RemoteIssue issue = issue(issueKey);
		List<RemoteNamedObject> result = new ArrayList<RemoteNamedObject>();
		for (String[] each: WORKFLOW) {
			if (Arrays.asList(each[2].split(",")).contains(issue.getStatus())) {
				RemoteNamedObject action = new RemoteNamedObject();
				action.setId(each[0]);
				action.setName(each[1]);
				result.add(action);
			}
		}
		return result.toArray(new RemoteNamedObject[result.size()]);
	}

	@Override
	public synchronized RemoteIssue progressWorkflowAction(String token, String issueKey, String actionId, RemoteFieldValue[] values) throws RemoteException {
		user(token);
		RemoteIssue issue = issue(issueKey);
		String[] action = null;
		for (String[] each: WORKFLOW) {
			if (each[0].equals(actionId) && Arrays.asList(each[2].split(",")).contains(issue.getStatus()))
				action = each;
		}
		if (action == null)
			throw new RemoteValidationException("Workflow action " + actionId + " is not available for issue " + issueKey);
		apply(issue, values);
		issue.setStatus(action[3]);
		if ("5".equals(action[3]) || "6".equals(action[3])) {
			if (issue.getResolution() == null)
				issue.setResolution("1");
		} else {
			issue.setResolution(null);
		}
		issue.setUpdated(Calendar.getInstance());
		return issue;
	}

	// ---- searches ----

	@Override
	public synchronized RemoteFilter[] getSavedFilters(String token) throws RemoteException {
		user(token);
		return filters.toArray(new RemoteFilter[filters.size()]);
	}

	@Override
	public synchronized RemoteIssue[] getIssuesFromFilter(String token, String filterId) throws RemoteException {
		String jql = filterQueries.get(filterId);
		if (jql == null)
			throw new RemoteValidationException("No saved filter " + filterId);
		return getIssuesFromJqlSearch(token, jql, Integer.MAX_VALUE);
	}

	private static final Pattern CLAUSE = Pattern.compile(
			"\\s*(\\w+)\\s*(!=|=|~|not\\s+in|in|is\\s+not|is)\\s*(\\([^)]*\\)|\"[^\"]*\"|'[^']*'|\\S+)\\s*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Knows clauses joined by AND, each "field op value" with op =, !=, ~, in, not in, is, is not;
	 * fields key, project, status, resolution, priority, type, assignee, reporter, summary,
	 * fixVersion, affectedVersion, component. ORDER BY is ignored; results come in creation order.
	 */
	@Override
	public synchronized RemoteIssue[] getIssuesFromJqlSearch(String token, String jql, int maxResults) throws RemoteException {
		user(token);
		// Only AND joins clauses. OR, parenthesised groups and JQL functions, which a real JIRA
		// accepts, leave a clause that CLAUSE cannot match, so the search fails with "Unable to
		// parse query". For example, "project = A or status = Open" is one clause that does not
		// parse.
		String query = jql.replaceAll("(?i)\\s+order\\s+by\\s+.*$", "").trim();
		List<String[]> clauses = new ArrayList<String[]>();
		if (query.length() != 0) {
			for (String each: query.split("(?i)\\s+and\\s+")) {
				Matcher m = CLAUSE.matcher(each);
				if (!m.matches())
					throw new RemoteValidationException("Unable to parse query: " + each);
				clauses.add(new String[] {m.group(1).toLowerCase(Locale.ENGLISH),
						m.group(2).toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " "), m.group(3)});
			}
		}
		List<RemoteIssue> result = new ArrayList<RemoteIssue>();
		for (RemoteIssue issue: issues.values()) {
			boolean match = true;
			for (String[] clause: clauses)
				match &= matches(issue, clause);
			if (match && result.size() < maxResults)
				result.add(issue);
		}
		return result.toArray(new RemoteIssue[result.size()]);
	}

	private boolean matches(RemoteIssue issue, String[] clause) throws RemoteException {
		Set<String> actual = fieldValues(issue, clause[0]);
		List<String> expected = new ArrayList<String>();
		String value = clause[2];
		if (value.startsWith("(")) {
			for (String each: value.substring(1, value.length() - 1).split(","))
				expected.add(unquote(each.trim()).toLowerCase(Locale.ENGLISH));
		} else {
			expected.add(unquote(value).toLowerCase(Locale.ENGLISH));
		}
		String op = clause[1];
		// Here ~ is a case-insensitive substring test on each value of the field, while a real
		// JIRA runs a word-based text search. So "summary ~ ail" matches a summary of "Build
		// failed" here.
		if (op.equals("~")) {
			for (String each: actual) {
				if (each.contains(expected.get(0)))
					return true;
			}
			return false;
		}
		if (op.startsWith("is")) {
			boolean empty = actual.isEmpty();
			return op.equals("is") ? empty : !empty;
		}
		if (expected.contains("empty") || expected.contains("unresolved")) {
			if (actual.isEmpty())
				return !op.startsWith("not") && !op.equals("!=");
		}
		boolean any = false;
		for (String each: expected)
			any |= actual.contains(each);
		return op.equals("=") || op.equals("in") ? any : !any;
	}

	private static String unquote(String text) {
		if (text.length() >= 2 && (text.startsWith("\"") || text.startsWith("'")))
			return text.substring(1, text.length() - 1);
		return text;
	}

	private Set<String> fieldValues(RemoteIssue issue, String field) throws RemoteException {
		Set<String> values = new LinkedHashSet<String>();
		// The field "text" reads only the summary here, whereas in real JQL it also covers
		// description, environment and comments.
		if (field.equals("key") || field.equals("issuekey") || field.equals("id"))
			add(values, issue.getKey(), issue.getId());
		else if (field.equals("project"))
			add(values, issue.getProject(), projects.get(issue.getProject()).getId());
		else if (field.equals("status"))
			addConstant(values, statuses, issue.getStatus());
		else if (field.equals("resolution"))
			addConstant(values, resolutions, issue.getResolution());
		else if (field.equals("priority"))
			addConstant(values, priorities, issue.getPriority());
		else if (field.equals("type") || field.equals("issuetype")) {
			addConstant(values, issueTypes, issue.getType());
			addConstant(values, subTaskTypes, issue.getType());
		} else if (field.equals("assignee"))
			add(values, issue.getAssignee());
		else if (field.equals("reporter"))
			add(values, issue.getReporter());
		else if (field.equals("summary") || field.equals("text"))
			add(values, issue.getSummary());
		else if (field.equals("fixversion"))
			addNamed(values, issue.getFixVersions());
		else if (field.equals("affectedversion"))
			addNamed(values, issue.getAffectsVersions());
		else if (field.equals("component"))
			addNamed(values, issue.getComponents());
		else
			throw new RemoteValidationException("Field '" + field + "' is not supported in queries");
		return values;
	}

	private static void add(Set<String> values, String... texts) {
		for (String each: texts) {
			if (each != null)
				values.add(each.toLowerCase(Locale.ENGLISH));
		}
	}

	private static void addConstant(Set<String> values, AbstractNamedRemoteEntity[] list, String id) {
		if (id == null)
			return;
		AbstractNamedRemoteEntity found = find(list, id);
		if (found != null)
			add(values, found.getId(), found.getName());
	}

	private static void addNamed(Set<String> values, AbstractNamedRemoteEntity[] list) {
		if (list == null)
			return;
		for (AbstractNamedRemoteEntity each: list)
			add(values, each.getId(), each.getName());
	}

	@Override
	public synchronized RemoteField[] getCustomFields(String token) throws RemoteException {
		user(token);
		return customFields.toArray(new RemoteField[customFields.size()]);
	}

	// ---- versions ----

	@Override
	public synchronized RemoteVersion[] getVersions(String token, String projectKey) throws RemoteException {
		user(token);
		List<RemoteVersion> list = list(versions, project(projectKey).getKey());
		return list.toArray(new RemoteVersion[list.size()]);
	}

	@Override
	public synchronized RemoteVersion addVersion(String token, String projectKey, RemoteVersion version) throws RemoteException {
		user(token);
		List<RemoteVersion> list = list(versions, project(projectKey).getKey());
		for (RemoteVersion each: list) {
			if (each.getName().equals(version.getName()))
				throw new RemoteValidationException("A version with this name already exists in this project.");
		}
		version.setId(String.valueOf(nextId++));
		if (version.getSequence() == null)
			version.setSequence(Long.valueOf(list.size() + 1));
		list.add(version);
		return version;
	}

	private RemoteVersion version(String projectKey, String name) throws RemoteException {
		for (RemoteVersion each: list(versions, project(projectKey).getKey())) {
			if (each.getName().equals(name))
				return each;
		}
		throw new RemoteValidationException("Version '" + name + "' does not exist in project " + projectKey);
	}

	@Override
	public synchronized void releaseVersion(String token, String projectKey, RemoteVersion version) throws RemoteException {
		user(token);
		RemoteVersion stored = version(projectKey, version.getName());
		stored.setReleased(version.isReleased());
		if (version.getReleaseDate() != null)
			stored.setReleaseDate(version.getReleaseDate());
		else if (version.isReleased() && stored.getReleaseDate() == null)
			stored.setReleaseDate(Calendar.getInstance());
	}

	@Override
	public synchronized void archiveVersion(String token, String projectKey, String versionName, boolean archive) throws RemoteException {
		user(token);
		version(projectKey, versionName).setArchived(archive);
	}

	// ---- constants and schemes ----

	@Override
	public RemoteIssueType[] getIssueTypes(String token) throws RemoteException {
		user(token);
		return issueTypes.clone();
	}

	@Override
	public RemoteIssueType[] getSubTaskIssueTypes(String token) throws RemoteException {
		user(token);
		return subTaskTypes.clone();
	}

	@Override
	public synchronized RemoteIssueType[] getIssueTypesForProject(String token, String projectId) throws RemoteException {
		// Every issue type is returned for any existing project, where a real JIRA answers the
		// types of the project's issue type scheme.
		getProjectById(token, Long.parseLong(projectId));
		return issueTypes.clone();
	}

	@Override
	public synchronized RemoteIssueType[] getSubTaskIssueTypesForProject(String token, String projectId) throws RemoteException {
		getProjectById(token, Long.parseLong(projectId));
		return subTaskTypes.clone();
	}

	@Override
	public RemotePriority[] getPriorities(String token) throws RemoteException {
		user(token);
		return priorities.clone();
	}

	@Override
	public RemoteResolution[] getResolutions(String token) throws RemoteException {
		user(token);
		return resolutions.clone();
	}

	@Override
	public RemoteStatus[] getStatuses(String token) throws RemoteException {
		user(token);
		return statuses.clone();
	}

	@Override
	public RemoteScheme[] getSecuritySchemes(String token) throws RemoteException {
		user(token);
		// The three scheme lists are fixed, one default scheme each, whatever projects exist; a
		// real JIRA lists the schemes configured on it.
		return new RemoteScheme[] {scheme(new RemoteScheme(), 10000L, "Default Issue Security Scheme", "issueSecurity")};
	}

	@Override
	public RemoteScheme[] getNotificationSchemes(String token) throws RemoteException {
		user(token);
		return new RemoteScheme[] {scheme(new RemoteScheme(), 10000L, "Default Notification Scheme", "notification")};
	}

	@Override
	public RemotePermissionScheme[] getPermissionSchemes(String token) throws RemoteException {
		user(token);
		return new RemotePermissionScheme[] {scheme(new RemotePermissionScheme(), 0L, "Default Permission Scheme", "permission")};
	}

	private static <T extends RemoteScheme> T scheme(T scheme, Long id, String name, String type) {
		scheme.setId(id);
		scheme.setName(name);
		scheme.setType(type);
		return scheme;
	}
}
