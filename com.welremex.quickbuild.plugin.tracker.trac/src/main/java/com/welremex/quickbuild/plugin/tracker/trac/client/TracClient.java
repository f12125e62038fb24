/*
 * Wraps a Trac server's XML-RPC interface for tickets, milestones, components and lookup lists.
 * The constructor builds one XmlRpcClient with the server URL and basic credentials from the
 * setting. The wrappers go through execute, which turns XmlRpcException into TrackerException, and
 * the array helpers cast the untyped results. Ticket changes funnel into updateIssue, which strips
 * the "comment" entry and no-op "action" entries from the map before sending; progressIssue and
 * addComment build such maps for it. Releasing a milestone first fetches all milestone names, then
 * chooses between create and update.
 */
package com.welremex.quickbuild.plugin.tracker.trac.client;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class TracClient {

	private final TracSetting server;

	/**
	 * Built once in the constructor and shared by every remote call this class makes.
	 */
	private final XmlRpcClient client;

	public TracClient(TracSetting server) {
		this.server = server;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			// getRpcUrl reads the server field, so that field must already be assigned here; a
			// malformed host URL is rethrown as an unchecked exception.
			config.setServerURL(new URL(getRpcUrl()));
			config.setBasicUserName(server.getUser());
			config.setBasicPassword(server.getPassword());
			client = new XmlRpcClient();
			client.setConfig(config);
			// The type factory is installed on the same client after its config is set.
			client.setTypeFactory(new TracTypeFactory(client));
		} catch (MalformedURLException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	public TracClient(String host, String user, String password) {
		this(new TracSetting(host, user, password));
	}

	public static TracClient newInstance() {
		// Reads the setting from the current Context configuration; otherwise it fails with a
		// TrackerException naming that configuration's path.
		if (TracSetting.isApplicable())
			return new TracClient(TracSetting.get(Context.getConfiguration()));
		else
			throw new TrackerException("Configuration " + Context.getConfiguration().getPathName() 
					+ " has no Trac setting or the setting is not configured properly.");
	}
	
	/**
	 * Each constant carries a command word, "create" or "update", held in the package-visible
	 * command field.
	 */
	public static enum Action {
		CREATEISSUE("create"), UPDATEISSUE("update");

		String command;

		private Action(String command) {
			this.command = command;
		}
	}

	/**
	 * Get issue object, null if issue not found
	 *
	 * @param id Issue id
	 */
	public Issue getNullableIssue(Integer id) {
		// Any TrackerException leads here, including a failed connection, so callers cannot tell a
		// missing ticket from an unreachable server.
		try {
			return getIssue(id);
		} catch (TrackerException e) {
			return null;
		}
	}

	public Issue getIssue(Integer id) {
		// toIssue returns null when the reply has fewer than four elements.
		Object[] array = (Object[]) execute("ticket.get", id);
		return toIssue(array);
	}

	/**
	 * Deletes the ticket with the given id through the xml rpc delete method.
	 */
	public int deleteIssue(Integer id) {
		return (Integer) execute("ticket.delete", id);
	}

	public String[] getActions(Integer id) {
		// The id is wrapped in an array because the Object[] is passed on as the parameter list
		// itself.
		Object[] actions = getArrayResult("ticket.getActions", new Object[] {id});
		String[] result = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			// Each action entry is itself an array whose first element is the action name, so a
			// reply with three entries yields three names.
			Object[] action = (Object[]) actions[i];
			result[i] = (String) action[0];
		}
		return result;
	}

	/**
	 * Create issue with given parameters. A "comment" attribute is added to
	 * the created ticket as a comment afterwards.
	 */
	public Integer createIssue(String summary, String description, Map attributes) {
		// A null or empty description is sent as an empty string.
		if (StringUtils.isEmpty(description)) {
			description = "";
		}
		// The whole attributes map is sent, including any "comment" entry; attributes must not be
		// null because it is read again below.
		Integer id = (Integer) execute("ticket.create", summary, description, attributes);
		if (id == null) {
			throw new TrackerException("Unable to create ticket [" + summary + "].");
		}
		String comment = (String) attributes.get("comment");
		// The comment is posted by a second ticket.update call after the ticket exists.
		if (!StringUtils.isEmpty(comment))
			addComment(id, comment);
		return id;
	}

	public Integer[] query(String query) {
		Object[] result = (Object[]) execute("ticket.query", query);
		// A null reply becomes an empty array, so callers can loop without a null check.
		if (result == null)
			return new Integer[0];
		Integer[] ids = new Integer[result.length];
		for (int i = 0; i < result.length; i++)
			ids[i] = (Integer) result[i];
		return ids;
	}

	/**
	 * Updates issue with given id, attributes
	 */
	public void updateIssue(Integer id, Map attributes) {
		// The caller's map is changed in place: "comment" is removed below and "action" may be
		// too. A missing comment is sent as an empty string.
		String comment = (String) attributes.get("comment");
		if (comment == null) {
			comment = "";
		}
		
		attributes.remove("comment");
		//an empty, "leave" or "update" action leaves the status unchanged,
		//so the action entry is removed in these cases.
		String action = (String) attributes.get("action"); 
		// The check ignores case, so "Leave" and "UPDATE" are removed, while an action such as
		// "resolve" is kept and sent.
		if (StringUtils.isEmpty(action) || "leave".equalsIgnoreCase(action) || "update".equalsIgnoreCase(action)) {
			attributes.remove("action");
		}
		
		// One retry after a one-second pause; if the retry also fails, its TrackerException
		// reaches the caller, and an interrupted sleep is rethrown unchecked.
		try {
			execute("ticket.update", id, comment, attributes);
		} catch (TrackerException ex) {
			//retry
			try {
				Thread.sleep(1000);
				execute("ticket.update", id, comment, attributes);
			} catch (InterruptedException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}

	/**
	 * Change the ticket status.
	 */
	public void progressIssue(Integer id, String action, Map map) {
		if (map == null)
			map = new HashMap();
		// Overwrites any "action" already in the map; updateIssue may then drop it again if it is
		// a no-op value.
		map.put("action", action);
		updateIssue(id, map);
	}

	public void addComment(Integer id, String comment) {
		Map map = new HashMap();
		map.put("comment", comment);
		updateIssue(id, map);
	}

	/**
	 * Get all fields existing. This returns all the names of available fields.
	 */
	public String[] getTicketFields() {
		// Called with no parameters.
		Object[] array = getArrayResult("ticket.getTicketFields");
		if (array == null)
			return new String[0];

		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			// Each field arrives as a map, and only its "name" entry is kept.
			HashMap map = (HashMap) array[i];
			result[i] = (String) map.get("name");
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Wrapper methods of milestone related rpc calls
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Create milestone with given parameters
	 */
	public void createMilestone(String milestone, Map attributes) {
		execute("ticket.milestone.create", milestone, attributes);
	}

	/**
	 * Update milestone
	 */
	public void updateMilestone(String milestone, Map attributes) {
		execute("ticket.milestone.update", milestone, attributes);
	}

	/**
	 * Release a milestone with the following process:<br>
	 * <li>If the milestone hasn't been created yet, create it marked as
	 * completed now; <br>
	 * <li>Otherwise update it to be completed now.
	 */
	public void releaseMilestone(String version) {
		String[] all = getAllMilestones();
		Map map = new HashMap();
		// Completion is stamped with the current time of this process.
		map.put("completed", new Date());
		// ArrayUtils.contains returns false for a null array, so the milestone is then created.
		if (ArrayUtils.contains(all, version))
			updateMilestone(version, map);
		else
			createMilestone(version, map);
	}

	/**
	 * Get all milestone names.
	 */
	public String[] getAllMilestones() {
		return getStringArray("ticket.milestone.getAll");
	}

	/**
	 * Get milestone with given name.
	 */
	public RemoteMilestone getMilestone(String name) {
		Map<String, Object> milestone = (Map) execute("ticket.milestone.get", name);
		return new RemoteMilestone(milestone);
	}

	/**
	 * Return milestones not marked as released.
	 *
	 * @return unreleased milestone list
	 */
	public List<String> getUnreleasedMilestones() {
		// This makes one extra ticket.milestone.get call per milestone, so the cost grows with the
		// number of milestones.
		String[] milestones = getAllMilestones();
		List<String> result = new ArrayList<String>();
		for (String each : milestones) {
			RemoteMilestone milestone = getMilestone(each);
			if (milestone != null && !milestone.isCompleted()) {
				result.add(each);
			}
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Wrapper methods of component related rpc calls
	// ////////////////////////////////////////////////////////////////////////

	public void getAllComponents() {
		getArrayResult("ticket.component.getAll");
	}

	public void getComponent(String name) {
		execute("ticket.component.get", name);
	}

	public void deleteComponent(String name) {
		execute("ticket.component.delete", name);
	}

	public void updateComponent(String name, Map attributes) {
		execute("ticket.component.update", name, attributes);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Wrapper methods of ticket.status/priority etc rpc calls
	// ////////////////////////////////////////////////////////////////////////

	public String[] getAllStatus() {
		return getStringArray("ticket.status.getAll");
	}

	public String[] getAllPriorities() {
		return getStringArray("ticket.priority.getAll");
	}

	public String[] getAllResolution() {

		return getStringArray("ticket.resolution.getAll");
	}

	public String[] getAllSeverity() {
		return getStringArray("ticket.severity.getAll");
	}

	public String[] getAllTypes() {
		return getStringArray("ticket.type.getAll");
	}

	protected String getRpcUrl() {
		// The normalized host gets the "/login/xmlrpc" path appended.
		return StringHelper.normalizeUrl(server.getHost()) + "/login/xmlrpc";
	}

	protected Object execute(String method, Object... params) {
		try {
			// The varargs array becomes the XML-RPC parameter list in order.
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			throw new TrackerException(e);
		}
	}

	protected static Issue toIssue(Object[] array) {
		// Expects the reply in the order key, created time, updated time, attribute map.
		if (array == null || array.length < 4)
			return null;
		Issue issue = new Issue();
		issue.setIssueKey(String.valueOf(array[0]));
		// DataTypes.TIME.typeCast converts the raw time value to a Calendar.
		issue.setCreated((Calendar) DataTypes.TIME.typeCast(array[1]));
		issue.setUpdated((Calendar) DataTypes.TIME.typeCast(array[2]));
		// The attribute map is read by Trac field names; for example, "owner" becomes the
		// assignee.
		HashMap attributes = (HashMap) array[3];
		issue.setAssignee((String) attributes.get("owner"));
		issue.setSummary((String) attributes.get("summary"));
		issue.setReporter((String) attributes.get("reporter"));
		issue.setIssueType((String) attributes.get("type"));
		issue.setPriority((String) attributes.get("priority"));
		issue.setStatus((String) attributes.get("status"));
		issue.setResolution((String) attributes.get("resolution"));
		return issue;
	}

	private static String[] objectArrayToStringArray(Object[] array) {
		// A null array is passed through, so getStringArray callers may receive null; an element
		// that is not a String throws ClassCastException.
		if (array == null)
			return null;
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = (String) array[i];
		}
		return result;
	}

	protected Object[] getArrayResult(String method) {
		// An empty parameter array means the remote method is called with no arguments.
		return getArrayResult(method, new Object[0]);
	}

	protected Object[] getArrayResult(String method, Object[] params) {
		// An Object[] given to the varargs execute is used directly as the parameter list and is
		// not wrapped into a single argument.
		return (Object[]) execute(method, params);
	}

	protected String[] getStringArray(String method, Object[] params) {
		return objectArrayToStringArray(getArrayResult(method, params));
	}

	protected String[] getStringArray(String method) {
		return getStringArray(method, new Object[0]);
	}
}
