/*
 * Wraps the Jira SOAP v2 service for one server account: it logs in to get a session token, then
 * makes project, issue, version, worklog, comment and workflow calls with that token and turns
 * remote failures into TrackerException. Callers build it from settings or credentials, call
 * setupRemote or login before any other remote method, and call logout when done. The service
 * stub, token and login time are the state that every call reads. Issue creation, updates and
 * workflow transitions all pass through updateFromParameters, which either fills a new RemoteIssue
 * directly or collects only the fields whose requested value differs from the current issue. Names
 * that users give for types, priorities, resolutions, components, versions, filters and schemes
 * are turned into server ids through findEntityIndex, which accepts a case-insensitive name or an
 * exact id.
 */
package com.welremex.quickbuild.plugin.tracker.jira.client;

import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.swift.common.soap.jira.AbstractNamedRemoteEntity;
import org.swift.common.soap.jira.JiraSoapService;
import org.swift.common.soap.jira.JiraSoapServiceServiceLocator;
import org.swift.common.soap.jira.RemoteAuthenticationException;
import org.swift.common.soap.jira.RemoteComment;
import org.swift.common.soap.jira.RemoteComponent;
import org.swift.common.soap.jira.RemoteCustomFieldValue;
import org.swift.common.soap.jira.RemoteException;
import org.swift.common.soap.jira.RemoteField;
import org.swift.common.soap.jira.RemoteFieldValue;
import org.swift.common.soap.jira.RemoteFilter;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemoteNamedObject;
import org.swift.common.soap.jira.RemotePermissionException;
import org.swift.common.soap.jira.RemotePermissionScheme;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteProject;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteScheme;
import org.swift.common.soap.jira.RemoteStatus;
import org.swift.common.soap.jira.RemoteUser;
import org.swift.common.soap.jira.RemoteValidationException;
import org.swift.common.soap.jira.RemoteVersion;
import org.swift.common.soap.jira.RemoteWorklog;

public class JiraClient {
	private static final Logger logger = LoggerFactory.getLogger(JiraClient.class);

	/**
	 * SOAP stub created by login and cleared by logout; every remote method dereferences it, so it
	 * must be set up before any of them is called.
	 */
	protected JiraSoapService service;
    /**
     * Time in milliseconds of the last successful server login. Starting at Long.MAX_VALUE makes
     * the age check in isTokenValid pass, so validity then depends only on whether a token is
     * present. Logout sets it to 0, so any later check sees an expired session.
     */
    protected long loginTime = Long.MAX_VALUE;
    /**
     * Session lifetime in milliseconds used by isTokenValid: 1200000 ms is 1200 seconds, or 20
     * minutes after loginTime.
     */
    protected int TIME_OUT_LIMIT = 1200000;
    
    /**
     * Session token returned by the server's login call and passed as the first argument of every
     * remote call.
     */
    protected String token;
    
    protected String serverUrl;
    
    protected String user;
    
    protected String password;
    
    /**
     * Cache for getIssueTypes. An empty array means it has not been loaded yet, so it is filled
     * once and then returned unchanged for the life of this client.
     */
    private RemoteIssueType[] issueTypes = new RemoteIssueType[0];
    
    /**
     * Leaves the URL and credentials unset; they must be supplied through the setters before
     * login.
     */
    public JiraClient() {
    }

    /**
     * Copies the connection details from the plugin setting and normalizes the host URL through
     * StringHelper; it does not log in.
     */
    public JiraClient(JiraSetting server) {
    	this.serverUrl = StringHelper.normalizeUrl(server.getHost());
    	this.user = server.getUser();
    	this.password = server.getPassword();
    }
    
    /**
     * Takes the URL as given, with no normalization; login appends the SOAP path from
     * getDefaultServiceExtension directly to it.
     */
    public JiraClient(String serverUrl, String user, String password) {
    	this.serverUrl = serverUrl;
    	this.user = user;
    	this.password = password;
	} 

    /**
     * Builds a client from the configuration's tracker setting and logs it in, so the returned
     * instance is ready for remote calls; callers should release it with closeQuietly or logout.
     */
    public static JiraClient newInstance() {
    	JiraSetting server = JiraSetting.get(Context.getConfiguration());
    	if (server == null) 
    		throw new QuickbuildException("Current configuration has no Jira setting or the setting is not configured properly.");

    	JiraClient client = new JiraClient(server);
    	client.setupRemote();
    	
    	return client;
    }
    
    /**
     * Guards only against null: a failing logout still throws TrackerException to the caller.
     */
    public static void closeQuietly(JiraClient client) {
    	if (client != null)
    		client.logout();
    }
    
	/**
	 * Commit-command actions this client can run; each constant maps to the lower-case command
	 * word that users write.
	 */
	protected static enum Action {
		
		CREATEISSUE("create"),
		CREATEPROJECT("createproject"),
		UPDATEISSUE("update");
		
		String command;
		
		Action(String command) {
			this.command = command;
		}
		
		public String getCommand() {
			return command;
		}
		
		/**
		 * Matches the word case-insensitively, so "Update" and "update" both give UPDATEISSUE; an
		 * unknown word raises IllegalArgumentException instead of returning null.
		 */
		public static Action fromCommand(String command) {
			for (Action a: values()) {
				if (a.getCommand().equalsIgnoreCase(command))
					return a;
			}
			throw new IllegalArgumentException("Unsupported command: " + command);
		}
		
		/**
		 * Returns the command words in declaration order: create, createproject, update.
		 */
		public static String[] availableCommands() {
			List<String> commands = new ArrayList<String>();
			for (Action a: values()) {
				commands.add(a.getCommand());
			}
			return commands.toArray(new String[commands.size()]);
		}
	}
	
	/**
	 * The LinkedHashSet keeps the declaration order of the commands.
	 */
	public static Set<String> supportedCommands() {
		Set<String> result = new LinkedHashSet<String>();
		for (String each: Action.availableCommands()) {
			result.add(each);
		}
		return result;
	}
	    
	/**
	 * Dispatches a parsed commit command. The create and createproject actions use only the
	 * options map, while update also needs the issue key carried by the command. An unknown action
	 * word fails in Action.fromCommand before the switch is reached.
	 */
	public void handleCommand(CommitCommand command) {
		Action action = Action.fromCommand(command.getAction().toLowerCase());
		switch (action) {
        case CREATEISSUE:
        	createIssue(command.getOptions());
        	break;
        case CREATEPROJECT:
        	createProject(command.getOptions());
        	break;    
		case UPDATEISSUE:
			updateIssue(command.getIssue(), command.getOptions());
			break;
		default:
			throw new IllegalArgumentException("The action " + action.name().toLowerCase() + " is not supported.");
		}
	}
	
    /**
     * Path of the SOAP v2 endpoint that login appends to serverUrl; subclasses can override it to
     * use another endpoint path.
     */
    protected String getDefaultServiceExtension() {
        return "/rpc/soap/jirasoapservice-v2";
    }

    /**
     * A session counts as valid only when there is a stub, a token and a login less than
     * TIME_OUT_LIMIT ago. Example: a login 19 minutes ago is 1140000 ms old, under the limit, so
     * the token is reused; after 21 minutes it is not.
     */
    protected boolean isTokenValid() {
    	return service != null && token != null && (System.currentTimeMillis() - loginTime < TIME_OUT_LIMIT);
	}
    
    /**
     * Always builds a fresh stub for the current serverUrl, but asks the server for a new token
     * only when the current one is missing or older than the time limit. Each checked SOAP failure
     * is rethrown as TrackerException.
     */
    public void login() {
		if (logger.isDebugEnabled())
			logger.debug("Login to Jira server " + serverUrl);
		
		JiraSoapServiceServiceLocator serviceLocator = new JiraSoapServiceServiceLocator();
		serviceLocator.setJirasoapserviceV2EndpointAddress(serverUrl + getDefaultServiceExtension());

		try {
			service = serviceLocator.getJirasoapserviceV2();
			// The stub was just assigned, so this check depends only on the token and its age.
			if (!isTokenValid()) {
				token = service.login(user, password);
				loginTime = System.currentTimeMillis();
			}			
		} catch (ServiceException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    }
    
    /**
     * Ends the server session and clears the stub, token and login time, so isTokenValid returns
     * false afterwards. With no stub it does nothing; if the remote logout fails, the state is
     * kept and TrackerException is thrown.
     */
    public void logout() {
		if (logger.isDebugEnabled())
			logger.debug("Logout Jira server " + serverUrl);
		
		if (service == null)
			return;
        try {
            service.logout(token);
            service = null;
            token = null;
            loginTime = 0;
        } catch (java.rmi.RemoteException e) {
        	throw new TrackerException(e);
        }
    }    

	/**
	 * Returns at once while the session is fresh and otherwise runs login.
	 */
	public void setupRemote() {
		if (isTokenValid())
			return;
		
		login();
	}    

    /**
     * Detects a server reply about an operation that the SOAP service does not provide by
     * searching the exception message; getProject uses this to fall back to a full project scan.
     */
    protected boolean isNoSuchOperation(Exception e) {
        String msg = e.getMessage();
        if (msg != null && msg.contains("No such operation")) 
        	return true;
        return false;
    }
    
    /**
     * Scans all projects for a key match, ignoring case, and returns null when none matches.
     */
    protected RemoteProject findProject(String projectKey) {
        RemoteProject[] projects = getAllProjects();
        for (RemoteProject each: projects) {
            if (each.getKey().equalsIgnoreCase(projectKey))
                return each;
        }
        return null;
    }

    /**
     * Lists projects without their scheme details; findProject and getAllProjectKeys build on this
     * list.
     */
    public RemoteProject[] getAllProjects() {
    	try {
    		return service.getProjectsNoSchemes(token);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    }
    
    /**
     * Keys come back in the same order as getAllProjects returns the projects.
     */
    public String[] getAllProjectKeys() {
    	RemoteProject[] projects = getAllProjects();
    	
    	String[] keys = new String[projects.length];
    	for (int i=0; i<projects.length; i++) {
    		keys[i] = projects[i].getKey();
    	}
    	
    	return keys;
    }
    
    /**
     * A purely numeric argument is treated as a project id and anything else as a key: "10010"
     * goes to getProjectById, while "ABC" goes to getProjectByKey. If the server lacks the
     * operation, it falls back to scanning all projects.
     */
    public RemoteProject getProject(String projectKey) {
	    try {
	    	try {
	    		Long number = Long.valueOf(projectKey);
	    		return service.getProjectById(token, number);
	    	} catch (NumberFormatException e) {
	    		return service.getProjectByKey(token, projectKey);
	    	}
    	} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
		    // The fallback compares keys only, so a numeric id passed in here is matched against
		    // project keys.
		    if (isNoSuchOperation(e)) 
                return findProject(projectKey);
			throw new TrackerException(e);
		} 
    }

    /**
     * Turns any TrackerException, including permission or authentication failures, into false, so
     * a project that cannot be read is reported the same way as a missing one.
     */
    public boolean hasProject(String projectKey) {
    	try {
    		return getProject(projectKey) != null;
    	} catch (TrackerException e) {
    		return false;
    	}
    }
    
    /**
     * Plain map lookup; whether the name is matched case-insensitively depends on the map the
     * caller passes, such as CaseInsensitiveMap.
     */
    protected String getString(Map<String, String> attributes, String name) {
    	return attributes.get(name);
    }
    
    /**
     * Treats null and the empty string alike as missing and throws a TrackerException that names
     * the attribute.
     */
    protected String getRequiredString(Map<String, String> attributes, String name) {
    	String value = getString(attributes, name);
    	if (StringUtils.isEmpty(value))
    		throw new TrackerException("The required string [" + name + "] does not specified!");
    	return value;
    }
    
    /**
     * Creates a project from attribute values. Key and lead are required, the key is upper-cased,
     * the name defaults to the key as typed, and the description may be null.
     */
    public RemoteProject createProject(Map<String, String> attributes) {
        if (logger.isDebugEnabled())
            logger.debug("Creating project " + attributes.get("key"));
        
        RemoteProject project = new RemoteProject();
        
        String key = getRequiredString(attributes, "key");
        String lead = getRequiredString(attributes, "lead");
        
        project.setKey(key.toUpperCase());
        project.setLead(lead);
        
        String name = getString(attributes, "name"); 
        if (StringUtils.isEmpty(name))
        	name = key;
        
        project.setName(name);
        project.setDescription(getString(attributes, "description")); 

        // Without a permissionScheme attribute, a scheme object with id 0 is sent. A named scheme
        // must exist, because getScheme is called with required set and throws otherwise.
        String permissionScheme = getString(attributes, "permissionScheme");
        
        if (StringUtils.isEmpty(permissionScheme)) {
	        RemotePermissionScheme defaultScheme = new RemotePermissionScheme();        
	        defaultScheme.setId(0L);
        	project.setPermissionScheme(defaultScheme);
        } else {
        	project.setPermissionScheme((RemotePermissionScheme) getScheme(permissionScheme, "Permission", true));
        }
        
        // Security and notification schemes are optional and are looked up as not required, so an
        // unknown name yields null. A TrackerException from either lookup is swallowed, and if the
        // security lookup throws, the notification scheme is never looked up.
        try {
        	String securityScheme = getString(attributes, "issueSecurityScheme");
        	if (!StringUtils.isEmpty(securityScheme)) {
        		project.setIssueSecurityScheme(getScheme(securityScheme, "Issue Security", false));
        	}
        	
        	String notificationScheme = getString(attributes, "notificationScheme");
        	if (!StringUtils.isEmpty(notificationScheme)) {
        		project.setNotificationScheme(getScheme(notificationScheme, "Notification", false));
        	}
        } catch (TrackerException e) {
              // allow exception here
        }
           
        try {
            // Returns the project object the server sends back, not the local one.
            return service.createProjectFromObject(token, project);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteValidationException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}		
	}   
    
    /**
     * Deletes only when hasProject finds the project, so a missing or unreadable project makes
     * this call do nothing, with no error.
     */
    public void deleteProject(String projectKey) {
	    if (logger.isDebugEnabled())
	       logger.debug("Deleting project " + projectKey);	
	      
	    if (hasProject(projectKey)) {
		   try {
			   service.deleteProject(token, projectKey);
		   } catch (RemotePermissionException e) {
			   throw new TrackerException(e);
		   } catch (RemoteAuthenticationException e) {
			   throw new TrackerException(e);
		   } catch (RemoteException e) {
			   throw new TrackerException(e);
		   } catch (java.rmi.RemoteException e) {
			   throw new TrackerException(e);
		   }
	    }
	}

    /**
     * Fetches the full issue by key; any remote failure, including a missing issue, surfaces as
     * TrackerException.
     */
    public RemoteIssue getIssue(String issueKey) {
		try {
			return service.getIssue(token, issueKey);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    } 

    /**
     * Maps every TrackerException from getIssue to null, so callers cannot tell a missing issue
     * from a connection or permission failure.
     */
    public RemoteIssue getNullableIssue(String issueKey) {
    	try {
    		return getIssue(issueKey);
    	} catch (TrackerException e) {
    		return null;
    	} 
    }
    
    /**
     * Builds a new issue locally. Project and summary are required, and the type defaults to Bug
     * and is resolved only among the project's non-subtask types, so a subtask type name fails
     * here. The preset assignee can still be overridden by the attributes.
     */
    public RemoteIssue createIssue(Map<String, String> attributes) {
		
		String project = getRequiredString(attributes, "project");

		String type = getString(attributes, "type");
		String summary = getRequiredString(attributes, "summary");
		
		if (StringUtils.isEmpty(type))
			type = "Bug";
		
		RemoteIssue issue = new RemoteIssue();

		issue.setProject(project);
		issue.setSummary(summary);
		issue.setType(getIssueType(type, project, false).getId());
		issue.setAssignee("-1");

		//several fields will be updated by this method
		updateFromParameters(issue, null, attributes);
		
		// These defaults are applied after the attributes, so an explicit reporter or priority
		// wins; the reporter falls back to the login user.
		if (StringUtils.isEmpty(issue.getReporter()))
			issue.setReporter(user);
		
		if (StringUtils.isEmpty(issue.getPriority()))
			issue.setPriority("3");
		
		try {
			// Comment and time attributes need the key the server assigns, so they are handled
			// only after creation succeeds; if they fail, the issue already exists.
			issue = service.createIssue(token, issue);
			processExtraAttributes(issue.getKey(), attributes);
			
			return issue;
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteValidationException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
				throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
		    throw new TrackerException(e);
		} 
			
    }
    
	/**
	 * Filters saved for the logged-in user; getIssuesFromFilter searches this list.
	 */
	public RemoteFilter[] getSavedFilters() {
		try {
			return service.getSavedFilters(token);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
        } catch (RemoteException e) {
            throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
		    throw new TrackerException(e);
		}
	}
    
    /**
     * Accepts a filter's name, ignoring case, or its exact id, and throws TrackerException when no
     * saved filter matches.
     */
    public RemoteIssue[] getIssuesFromFilter(String filter) {
        RemoteFilter[] filters = getSavedFilters();
        int index = findEntityIndex(filter, filters);
        if (index<0)
            throw new TrackerException("Filter '" + filter + "' is not valid");
        
		try {
			return service.getIssuesFromFilter(token, filters[index].getId());
		}  catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		} 
    }

    /**
     * Passes Integer.MAX_VALUE as the result limit, so only the server bounds the size of the
     * returned array.
     */
    public RemoteIssue[] getIssuesFromJql(String search) {
	    try {
			return service.getIssuesFromJqlSearch(token, search, Integer.MAX_VALUE);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    }
    
	/**
	 * Fetches the current issue, collects only the attributes whose value differs from it, sends
	 * them in one update, and then adds any comment or worklog. The comment and worklog are added
	 * even when no field changed.
	 */
	public void updateIssue(String issueKey, Map<String, String> attributes) {
        RemoteIssue issue = getIssue(issueKey);
        
        Set<RemoteFieldValue> values = new HashSet<RemoteFieldValue>();
        updateFromParameters(issue, values, attributes);
        updateIssue(issueKey, values);    
        processExtraAttributes(issueKey, attributes);
	}

	/**
	 * An empty set skips the remote call and only logs at info level, so an update that changes
	 * nothing is not an error.
	 */
	protected void updateIssue(String issueKey, Set<RemoteFieldValue> values) {
        if (values.size() > 0) {
	        try {
				service.updateIssue(token, issueKey, values.toArray(new RemoteFieldValue[values.size()]));
			} catch (RemoteException e) {
				throw new TrackerException(e);
			} catch (java.rmi.RemoteException e) {
				throw new TrackerException(e);
			}
        } else {
        	String message = "There are no field values changed by the parameters specified. Issue " + issueKey + " not changed.";
        	logger.info(message);
        }
	}
	
	
	/**
	 * Wraps one value in the single-element array that a SOAP field value carries.
	 */
	private RemoteFieldValue createSimpleField(String id, String value) {
        return new RemoteFieldValue(id, new String[] {value});
	}
	
    /**
     * Works in two modes. With values null it writes each present attribute onto the issue, as
     * createIssue needs. Otherwise it leaves the issue untouched and adds a field value only when
     * the requested value differs from the issue's current one. Only keys present in attributes
     * are handled, so absent fields keep their values.
     */
    protected void updateFromParameters(RemoteIssue issue, Set<RemoteFieldValue> values, Map<String, String> attributes) {
        
    	String project = issue.getProject();
    	
    	if (attributes.containsKey("summary")) {
    		String value = getString(attributes, "summary"); 
	    	if (values == null) {
	    		issue.setSummary(value);
	    	} else if (!value.equals(issue.getSummary())) {
	            values.add(createSimpleField("summary", value));
	        }
        }
    	
    	if (attributes.containsKey("description")) {
    		String value = getString(attributes, "description"); 
	    	if (values == null) {
	    		issue.setDescription(value);
	    	} else if (!value.equals(issue.getDescription())) {
	            values.add(createSimpleField("description", value));
	        }
        } 
    	
        // Type, priority and resolution names are turned into server ids before the comparison,
        // since the issue holds ids; an unknown name throws TrackerException.
        if (attributes.containsKey("type")) {
            // Looks among subtask types first and falls back to plain types.
            String value = getIssueType(getString(attributes, "type"), project).getId();
	    	if (values == null) {
	    		issue.setType(value);
	    	} else if (!value.equals(issue.getType())) {
	            values.add(createSimpleField("issuetype", value));
	        }
        }         
        
        if (attributes.containsKey("priority")) {
            String value = getPriority(getString(attributes, "priority")).getId();
	    	if (values == null) {
	    		issue.setPriority(value);
	    	} else if (!value.equals(issue.getPriority())) {
	            values.add(createSimpleField("priority", value));
	        }
        }            
        
        if (attributes.containsKey("reporter")) {
            String value = getString(attributes, "reporter"); 
	    	if (values == null) {
	    		issue.setReporter(value);
	    	} else if (!value.equals(issue.getReporter())) {
	            values.add(createSimpleField("reporter", value));
	        }
        }
        
        if (attributes.containsKey("resolution")) {
            String value = getResolution(getString(attributes, "resolution")).getId();
	    	if (values == null) {
	    		issue.setResolution(value);
	    	} else if (!value.equals(issue.getResolution())) {
	            values.add(createSimpleField("resolution", value));
	        }
        }  
        
        if (attributes.containsKey("assignee")) {
            String value = getString(attributes, "assignee"); 
	    	if (values == null) {
	    		issue.setAssignee(value);
	    	} else if (!value.equals(issue.getAssignee())) {
	            values.add(createSimpleField("assignee", value));
	        }
        }              
        
        // The due date is compared as text: the issue's current date is formatted with the same
        // dateFormat (default yyyy-MM-dd) and compared, ignoring case, with the raw attribute
        // value. In update mode the raw string, not the parsed Calendar, is what gets sent.
        if (attributes.containsKey("duedate")) {
            String value = getString(attributes, "duedate");

            String dateFormat = getString(attributes, "dateFormat");
            if (StringUtils.isEmpty(dateFormat))
            	dateFormat = "yyyy-MM-dd";
            Calendar duedate = (Calendar)DataTypes.TIME.fromString(value, dateFormat);
            if (values == null) {
            	issue.setDuedate(duedate);
            } else if (!value.equalsIgnoreCase(DataTypes.TIME.asString(issue.getDuedate(), dateFormat))) {
            	values.add(createSimpleField("duedate", value));
            }
        }         

        // The requested component list is sent whole rather than as a difference; see
        // updateComponents.
        if (attributes.containsKey("components")) {
            String commaSeparated = getString(attributes, "components");
            updateComponents(commaSeparated, issue, values, project, false);
        }	    
        
        if (attributes.containsKey("environment")) {
            String value = getString(attributes, "environment"); 
	    	if (values == null) {
	    		issue.setEnvironment(value);
	    	} else if (!value.equals(issue.getEnvironment())) {
	            values.add(createSimpleField("environment", value));
	        }
        }              
        
	    // Versions are resolved or created on the server, and in update mode they are added to the
	    // issue's existing versions rather than replacing them.
	    if (attributes.containsKey("affectsVersions")) {
            String commaSeparated = getString(attributes, "affectsVersions");
            updateVersions(commaSeparated, "affectsVersions", issue, values, project);
	    }
	    
	    if (attributes.containsKey("fixVersions")) {
            String commaSeparated = getString(attributes, "fixVersions");
            updateVersions(commaSeparated, "fixVersions", issue, values, project);
	    }

	    // Custom-field keys in the same attributes map are handled last, in the same mode as the
	    // built-in fields.
	    updateCustomFields(issue, values, attributes);
	} 

    public RemoteField[] getCustomFields() {
        try {
            return service.getCustomFields(token);
        } catch (RemoteException e) {
            throw new TrackerException(e);
        } catch (java.rmi.RemoteException e) {
            throw new TrackerException(e);
        }
    }
    
    /**
     * Matches the argument, ignoring case, against either the field id or its name, and returns
     * the first match or null.
     */
    public RemoteField getCustomField(String id) {
        RemoteField[] fields = getCustomFields();
        for (RemoteField each: fields) {
            if (id.equalsIgnoreCase(each.getId()) 
                    || id.equalsIgnoreCase(each.getName())) 
            {
                return each;
            }
        }
        return null;
    }
    
    /**
     * Jira custom field name can be 1234, customfield_1234
     */
    static boolean isCustomField(String name) {
        // Accepts keys such as customfield_1234 or 1234. Any text that Long.valueOf parses counts,
        // including a signed value such as -5; every other key is treated as a normal field.
        if (name.startsWith("customfield_"))
            return true;
        
        try {
            Long.valueOf(name);
            return true;
        } catch (NumberFormatException e) {
        }
        
        return false;
    }
    
    /**
     * Brings a custom field key into the customfield_ form: "1234" becomes "customfield_1234", a
     * key that already contains the prefix is returned as is, and anything else throws
     * TrackerException.
     */
    static String getCustomFieldId(String key) {
        int pos = key.indexOf("customfield_");
        if (pos >= 0)
            return key;
        
        try {
            Long.valueOf(key);
            return "customfield_" + key;
        } catch (NumberFormatException e) {
        }
        
        throw new TrackerException("Custom field name is invalid! Please use either customfield_123 or 123 instead.");
    }
    
    
    /**
     * Collects each attribute whose key looks like a custom field, resolves its id through
     * getRemoteFieldId, and gives it the attribute as its single value. On create these replace
     * the issue's custom field values. On update a field is sent only when no current custom value
     * has both the same id and the same values.
     */
    protected void updateCustomFields(RemoteIssue issue, Set<RemoteFieldValue> values, Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return;
        }
        
        List<RemoteCustomFieldValue> customFields = new ArrayList<RemoteCustomFieldValue>();
        for (String each: attributes.keySet()) {
            if (!isCustomField(each))
                continue;
            String value = getString(attributes, each);
            String fieldId = getRemoteFieldId(each);
            RemoteCustomFieldValue fieldValue = new RemoteCustomFieldValue();
            
            fieldValue.setCustomfieldId(fieldId);
            fieldValue.setValues(new String[] {value});
            customFields.add(fieldValue);
        }
        
        if (customFields.size()>0) {
            if (values == null) {
                issue.setCustomFieldValues(customFields.toArray(new RemoteCustomFieldValue[customFields.size()]));
            } else {
                RemoteCustomFieldValue[] currentFields = issue.getCustomFieldValues();
                for (RemoteCustomFieldValue each: customFields) {
                    boolean matched = false;
                    for (RemoteCustomFieldValue current: currentFields) {
                        // EqualsBuilder compares the value arrays element by element, so {"a"}
                        // equals a current {"a"} but not {"a","b"}.
                        if (isCustomeFieldEquals(each, current)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        values.add(new RemoteFieldValue(each.getCustomfieldId(), each.getValues()));
                    }
                }
            }
        }
    }
    
    /**
     * Equal when both the field id and the value arrays match; the arrays are compared by content,
     * and two nulls count as equal.
     */
    static boolean isCustomeFieldEquals(RemoteCustomFieldValue lhs, RemoteCustomFieldValue rhs) {
    	return new org.apache.commons.lang.builder.EqualsBuilder().
    			append(lhs.getCustomfieldId(), rhs.getCustomfieldId()).
    			append(lhs.getValues(), rhs.getValues()).isEquals();
    }
    
    /**
     * Splits the comma list with Guava, trimming each part and dropping empty ones, so "UI, ,Core"
     * yields UI and Core, and a null or empty list yields no components. Each name must resolve
     * within the project, or TrackerException is thrown.
     */
    public void updateComponents(String commaSeparated, RemoteIssue issue, Set<RemoteFieldValue> values, String project, boolean forceUpdate) {
        String[] components = Strings.isNullOrEmpty(commaSeparated) 
        		? new String[0]
        		: Iterables.toArray(Splitter.on(',').trimResults().omitEmptyStrings().split(commaSeparated), String.class);
        RemoteComponent[] remoteComponents = new RemoteComponent[components.length];
        String[] ids = new String[components.length];
        
        boolean doValidation = true;
        for (int count = 1; count <= 2 && doValidation; count++) {
            doValidation = false; 
            
	        for (int i=0; i<components.length; i++) {
	            String component = components[i].trim();
	            // The project's component list is fetched again for each name.
	            RemoteComponent[] list = getComponents(project);
	            int index = findEntityIndex(component, list);
	            
	            if (index < 0) {
	                throw new TrackerException("Component '" + components[i] + "' is not valid for project with key: " + project);
	            }
	            remoteComponents[i] = list[index];
	            ids[i] = list[index].getId();
	        }
        }
        
        if (values != null) {
	        RemoteComponent[] currentComponents = issue.getComponents();
	        String[] currentIds = new String[currentComponents.length];
	        
	        for (int i=0; i<currentComponents.length; i++) {
	            currentIds[i] = currentComponents[i].getId();
	        }
	        
	        // Compares the ids as sets, so order and duplicates are ignored. Requested ids 10 and
	        // 11 against current ids 11 and 10 send nothing unless forceUpdate is set. When they
	        // differ, the full requested id list is sent, not a difference.
	        if (forceUpdate || !Objects.equal(Sets.newHashSet(ids), Sets.newHashSet(currentIds))) {
	            values.add(new RemoteFieldValue("components", ids));
	        }
        } else {
        	// In create mode the resolved component objects are set directly on the issue.
        	issue.setComponents(remoteComponents);
        }
    }
    
    public RemoteComponent[] getComponents(String project) {
		try {
			return service.getComponents(token, project);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}

    /**
     * Unlike updateComponents, this splits on plain commas and trims each part before the lookup;
     * an empty string means no versions.
     */
    protected void updateVersions(String commaSeparated, String parameter, RemoteIssue issue, Set<RemoteFieldValue> values, String project) {
    	String[] versions = commaSeparated.equals("") ? new String[0] : commaSeparated.split(",");
    	RemoteVersion[] remoteVersions = new RemoteVersion[versions.length];
    	String[] ids = new String[remoteVersions.length];
        
        /**
         * Try to validate the versions 2 times in case some version does not exits
         * and needs to be added. Please note that between it validates the first time
         * and the second time, those non-existing versions are added which makes it
         * included in the second validation.
         */
        boolean doValidation = true;
        for (int count = 1; count <= 2 && doValidation; count++) {
        	doValidation = false;
        	
            RemoteVersion[] list = getVersions(project);
	    	for (int i=0; i<versions.length; i++) {
	    		String version = versions[i].trim();
	    		
		        int index = findEntityIndex(version, list);
		        
		        if (index >= 0) {
		        	remoteVersions[i] = list[index];
	            	ids[i] = list[index].getId();	        	
		        } else {
		        	addVersion(project, version, null, null);
		        	doValidation = true;
		    	}
	    	}
        }

    	// In update mode the requested ids are appended to the issue's current ones, keeping
    	// existing versions first and skipping duplicates. Example: current fix version 100 and
    	// requested 100 and 200 send 100 and 200. No version is removed this way, and a field
    	// value is added even when nothing new was requested.
    	if (values != null) {

    		List<RemoteVersion> currentVersions;
            
            // Any parameter other than the two version attributes is rejected with
            // IllegalArgumentException.
            if (parameter.equalsIgnoreCase("fixVersions")) {
            	currentVersions = new ArrayList<RemoteVersion>(Arrays.asList(issue.getFixVersions()));
            } else if (parameter.equalsIgnoreCase("affectsVersions")) {
            	currentVersions = new ArrayList<RemoteVersion>(Arrays.asList(issue.getAffectsVersions()));
            } else {
				throw new IllegalArgumentException("Program error - unexpected value of: " + parameter);
			}
            
            Set<String> currentIds = new LinkedHashSet<String>();
            
            for (RemoteVersion each: currentVersions) {
            	currentIds.add(each.getId());
            }

            for (String id: ids) {
            	if (!currentIds.contains(id)) {
            		currentIds.add(id);
            	}
            }
        
            if (parameter.equalsIgnoreCase("fixVersions")) {
                values.add(new RemoteFieldValue("fixVersions", currentIds.toArray(new String[currentIds.size()])));
            } else {
                values.add(new RemoteFieldValue("affectVersions", currentIds.toArray(new String[currentIds.size()])));
            }
    	} else {
	        // In create mode the resolved version objects are set directly on the new issue.
	        if (parameter.equalsIgnoreCase("fixVersions")) {
	        	issue.setFixVersions(remoteVersions);   
	        } else if (parameter.equals("affectsVersions")) {
	        	issue.setAffectsVersions(remoteVersions);   
	        }  		

	    }
    }

   /**
    * Adds a version by name. When after names an existing version, the new one takes that
    * version's sequence; an unknown after name throws, because it is looked up as required. The
    * method returns true or throws, never false.
    */
   public boolean addVersion(String project, String name, String after, Calendar releaseDate) {
	   RemoteVersion remoteVersion = new RemoteVersion();
	   remoteVersion.setName(name);
	   if (after!=null && !after.equals("")) {
			RemoteVersion afterVersion = getRemoteVersion(project, after, true);
		    if (afterVersion != null) {
		    	remoteVersion.setSequence(afterVersion.getSequence());
		    }
	   }
	
	   if (releaseDate!=null) {
		   remoteVersion.setReleaseDate(releaseDate);
	   }
	
		try {
			service.addVersion(token, project, remoteVersion);
			return true;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
   }
   
	/**
	 * Short form that wraps the time text, which may carry a trailing comment, into a
	 * case-insensitive attribute map.
	 */
	public void addWorklog(String issueKey, String time) {
		Map<String, String> attributes = CaseInsensitiveMap.create();
		attributes.put("time", time);
		addWorklog(issueKey, attributes);
	}

	/**
	 * Matches optional week, day, hour and minute amounts, in that order, at the start of the
	 * text. Each amount must be followed by whitespace or the end of the text to count.
	 */
	static Pattern pWorklog = Pattern.compile("^((\\d+w(\\s+|$))?(\\d+d(\\s+|$))?(\\d+h(\\s+|$))?(\\d+m(\\s+|$))?)");
	
	/**
	 * Splits worklog text into the leading duration and the rest. Example: "2h 30m fixed tests"
	 * matches "2h 30m " ending at 7, giving "2h 30m" and "fixed tests". Because every group is
	 * optional, the pattern can match nothing, so "fixed tests" alone gives an empty duration and
	 * the whole text as the remainder; blank input gives an empty array.
	 */
	public static String[] parseWorklogText(String text) {
		if (StringUtils.isBlank(text))
			return new String[0];
		
		text = text.trim();
		Matcher m = pWorklog.matcher(text);
		if (!m.find())
			return new String[0];
		
		int pos = m.end();
		
		String[] result = new String[2];
		result[0] = text.substring(0, pos).trim();
		// The remainder needs no trim, because the match already took the whitespace after the
		// last amount; with no remainder an empty string is used, never null.
		if (pos < text.length())
			result[1] = text.substring(pos);
		else
			result[1] = "";
		
		return result;
	}

	/**
	 * Checks first that the issue key resolves. The time attribute is required: its duration part
	 * becomes the time spent and any remainder becomes the worklog comment. The start date is the
	 * current time, and the server call used also adjusts the remaining estimate.
	 */
	public void addWorklog(String issueKey, Map<String, String> attributes) {
		getIssue(issueKey); // just verify an existing an key
		String text = getRequiredString(attributes, "time");
		String[] tokens = parseWorklogText(text);
		String time = tokens[0];
		String comment = tokens[1];
		
		RemoteWorklog log = new RemoteWorklog();
		log.setTimeSpent(time);
		if (!StringUtils.isEmpty(comment))
			log.setComment(comment);
		
		log.setStartDate(Calendar.getInstance());
		try {
			service.addWorklogAndAutoAdjustRemainingEstimate(token, issueKey, log);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteValidationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}
	
	/**
	 * Comments as the login user.
	 */
	public void addComment(String issueKey, String comment) {
		addComment(issueKey, comment, "");
	}
	
	/**
	 * An empty comment is skipped without error, and an empty author falls back to the login user.
	 */
	public void addComment(String issueKey, String comment, String author) {
		
		if (StringUtils.isEmpty(comment))
			return;
		
		RemoteComment c = new RemoteComment();
		c.setBody(comment);
		if (StringUtils.isEmpty(author))
			c.setAuthor(user);
		else 
			c.setAuthor(author);
		try {
			service.addComment(token, issueKey, c);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}
	
	/**
	 * Goes through the comparing update path, so an unchanged assignee sends no field update.
	 */
	public void updateAssignee(String issueKey, String assignee) {
		Map<String, String> attributes = CaseInsensitiveMap.create();
		attributes.put("assignee", assignee);
		updateIssue(issueKey, attributes);
	}
	
	/**
	 * Resolves the transition by name or id, compares the other attributes against the current
	 * issue, and sends the changes with the transition in one call, then adds any comment and
	 * worklog. Unlike updateIssue, the transition is sent even when no field changed.
	 */
	public void progressWorkflow(String issueKey, Map<String, String> attributes) {
		try {
			RemoteIssue issue = getIssue(issueKey);
			String step = getRequiredString(attributes, "step");
			String stepId = getStepId(issueKey, step);
			Set<RemoteFieldValue> valueSet = new HashSet<RemoteFieldValue>();
			updateFromParameters(issue, valueSet, attributes);
			service.progressWorkflowAction(token, issueKey, stepId, valueSet.toArray(new RemoteFieldValue[valueSet.size()]));
			processExtraAttributes(issueKey, attributes);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}

	
	/**
	 * Handles the comment and time attributes, which updateFromParameters does not read. Both need
	 * an existing issue key, so this runs after a create, update or transition. The time value
	 * goes through worklog parsing, so trailing text there becomes the worklog comment.
	 */
	protected void processExtraAttributes(String issueKey, Map<String, String> attributes) {
		String attr = getString(attributes, "comment");
		if (!StringUtils.isEmpty(attr)) {
			addComment(issueKey, attr);
		}
		
		attr = getString(attributes, "time");
		if (!StringUtils.isEmpty(attr)) {
			addWorklog(issueKey, attr);
		}
	}
	

	/**
	 * Searches the transitions currently available for the issue, matching the name ignoring case
	 * or the id exactly. A step that is not available from the issue's current state throws
	 * TrackerException, as does a null list.
	 */
	public String getStepId(String issueKey, String step) {
		try {
			RemoteNamedObject[] availableActions = service.getAvailableActions(token, issueKey);
			if (availableActions != null) {
				for (RemoteNamedObject action : availableActions) {
					if (action.getName().equalsIgnoreCase(step) || action.getId().equals(step)) {
						return action.getId();
					}
				}
			}
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}

		throw new TrackerException("Workflow step '" + step + "' is not valid for issue: " + issueKey);
	}

	public RemoteVersion[] getVersions(String projectKey) {
	    try {
			return service.getVersions(token, projectKey);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}

    /**
     * Matches the version name exactly, with case, unlike findEntityIndex, and returns null when
     * it is absent.
     */
    public RemoteVersion getVersion(String projectKey, String version) {
        RemoteVersion[] versions = getVersions(projectKey);
        for (RemoteVersion v : versions)
            if (v.getName().equals(version))
                return v;

        return null;
    }

    /**
     * Returns the server's copy of the created version.
     */
    public RemoteVersion createVersion(String projectKey, String version) {
        RemoteVersion v = new RemoteVersion();
        v.setName(version);
        try {
            return service.addVersion(token, projectKey, v);
        } catch (java.rmi.RemoteException e) {
            throw new TrackerException(e);
        }
    }
    
    /**
     * A version that is already released is left alone; otherwise it is marked released with the
     * current date and time.
     */
    public void releaseVersion(String projectKey, String version) {
        RemoteVersion v = getVersion(projectKey, version);
        
        if (v == null) // create the version if not exists
            v = createVersion(projectKey, version);
        
        if (!v.isReleased()) {
    		v.setReleased(true);

    		v.setReleaseDate(Calendar.getInstance());
    		try {
                service.releaseVersion(token, projectKey, v);
            } catch (RemoteException e) {
                throw new TrackerException(e);
            } catch (java.rmi.RemoteException e) {
                throw new TrackerException(e);
            }
        } 
    }
    
    public void updateFixVersions(String issueKey, String version) {
    	updateFixVersions(issueKey, version, null);
    }
    
    /**
     * Status ids accepted by the two- and three-argument forms of updateFixVersions.
     */
    private static final Set<String> CLOSED_STATUS = ImmutableSet.of("5", "6", "10000");
    
    public void updateFixVersions(String issueKey, String version, Map<String, String> attributes) {
    	updateFixVersions(issueKey, version, CLOSED_STATUS, attributes);
    }
    
    /**
     * Adds the version to the issue's fix versions only when the issue's status id is in
     * acceptStatuses; otherwise nothing happens. A map passed in by the caller gets a fixVersions
     * entry put into it, and its other attributes are applied in the same update. Through
     * updateVersions, a missing version is created and merged with the existing ones.
     */
    public void updateFixVersions(String issueKey, String version, Set<String> acceptStatuses, Map<String, String> attributes) {
		RemoteIssue issue = getIssue(issueKey);
		String status = issue.getStatus();
		
		if (attributes == null)
			attributes = CaseInsensitiveMap.create();
		if (acceptStatuses.contains(status)) {
			attributes.put("fixVersions", version);
		    updateIssue(issueKey, attributes);
		} 
    }
    
    /**
     * The version argument is passed straight to the server with the archive flag set; no name is
     * resolved to an id here.
     */
    public void archiveVersion(String projectKey, String version) {
    	try {
			service.archiveVersion(token, projectKey, version, true);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
            throw new TrackerException(e);
        }
    }
    
    /**
     * Tries the project's types including subtask types first. If that fails for any reason, a
     * failed subtask lookup included, it retries with plain types only.
     */
    public RemoteIssueType getIssueType(String value, String projectKey) {
    	try {
    		return getIssueType(value, projectKey, true);
    	} catch (TrackerException e) {
    		return getIssueType(value, projectKey, false);
    	}
    }

    /**
     * Resolves a type name or id within the project's types; subtask adds the subtask types to the
     * search list.
     */
    public RemoteIssueType getIssueType(String value, String projectKey, boolean subtask) {
    	RemoteIssueType[] list = getIssueTypesForProject(projectKey, subtask);
    	
    	int index = findEntityIndex(value, list);
    	if (index<0) {
    		throw new TrackerException("Issue type '" + value + "' is not valid");
    	}
    	return list[index];
    }

    /**
     * Joins two type arrays by id, keeping the first object seen for each id and skipping null
     * arrays; because of the HashMap, the result order is not the input order.
     */
    private static RemoteIssueType[] mergeIssueTypes(RemoteIssueType[] array1, RemoteIssueType[] array2) {
    	Map<String, RemoteIssueType> result = new HashMap<String, RemoteIssueType>();
    	if (array1 != null) {
    		for (RemoteIssueType each: array1) {
    			if (result.get(each.getId()) == null) {
    				result.put(each.getId(), each);
    			}
    		}
    	}
    	
    	if (array2 != null) {
    		for (RemoteIssueType each: array2) {
    			if (result.get(each.getId()) == null) {
    				result.put(each.getId(), each);
    			}
    		}
    	}
    	
    	return result.values().toArray(new RemoteIssueType[0]);
    }
    
    /**
     * A numeric key is used as the id directly; otherwise the project is fetched to read its id.
     */
    private Long getProjectId(String projectKey) {
        try {
        	return Long.valueOf(projectKey);
        } catch (NumberFormatException e) {
            RemoteProject project = getProject(projectKey);
            return Long.valueOf(project.getId());
        }
    }
    
    /**
     * The SOAP calls take the project id as a string, so a key is first turned into an id.
     */
    public RemoteIssueType[] getIssueTypesForProject(String project, boolean subtask) {
		try {
			Long id = getProjectId(project);
			RemoteIssueType[] types = service.getIssueTypesForProject(token, id.toString());
			RemoteIssueType[] subTypes = null;
			if (subtask) {
				subTypes = service.getSubTaskIssueTypesForProject(token, id.toString());
			}
			return mergeIssueTypes(types, subTypes);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    }
    
    /**
     * Loads all server issue types and subtask types on the first call and keeps them in
     * issueTypes; later calls return the cached array without asking the server. The method is
     * synchronized, so only one thread loads at a time.
     */
    public synchronized RemoteIssueType[] getIssueTypes() {
    	try {
    		if (issueTypes.length == 0) {
    			synchronized (issueTypes) {
    				RemoteIssueType[] types = service.getIssueTypes(token);
    		    	RemoteIssueType[] subTypes = service.getSubTaskIssueTypes(token);
    		        issueTypes = mergeIssueTypes(types, subTypes);
    			}
    		}
    		return issueTypes;
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
    }
    
	public RemotePriority[] getPriorities() {
		try {
			return service.getPriorities(token);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	} 
	
    /**
     * Accepts a priority name, ignoring case, or its exact id, and throws TrackerException when
     * neither matches.
     */
    public RemotePriority getPriority(String value) {
    	RemotePriority[] list = getPriorities();
    	
    	int index = findEntityIndex(value, list);
    	if (index<0) {
    		throw new TrackerException("Priority '" + value + "' is not valid");
    	}
    	return list[index];
    }
    
    /**
     * Same rule as getPriority, applied to resolutions.
     */
    public RemoteResolution getResolution(String value) {
    	RemoteResolution[] resolutions = getResolutions();
    	
    	int index = findEntityIndex(value, resolutions);
    	if (index<0) {
    		throw new TrackerException("Resolution '" + value + "' is not valid");
    	}
    	return resolutions[index];
    }
    
    public RemoteResolution[] getResolutions() {
	    try {
			return service.getResolutions(token);
		} catch (RemotePermissionException e) {
			throw new TrackerException(e);
		} catch (RemoteAuthenticationException e) {
			throw new TrackerException(e);
		} catch (java.rmi.RemoteException e) {
			throw new TrackerException(e);
		}
	}

    public RemoteStatus[] getStatuses() {
        try {
            return service.getStatuses(token);
        } catch (RemotePermissionException e) {
            throw new TrackerException(e);
        } catch (RemoteAuthenticationException e) {
            throw new TrackerException(e);
        } catch (java.rmi.RemoteException e) {
            throw new TrackerException(e);
        }
    }



    /**
     * Returns the matching entity, or null when nothing matches, including when the list is null
     * or empty.
     */
    public static AbstractNamedRemoteEntity getRemoteEntity(String entity, AbstractNamedRemoteEntity[] list) {
    	if (list == null || list.length == 0) {
    		return null;
    	}
    	int index = findEntityIndex(entity, list);
    	if (index >= 0) {
    		return list[index];
    	}
    	return null;
    }

    /**
     * Trims the search text, then returns the first index whose name matches ignoring case or
     * whose id matches exactly; null entries are skipped. Example: " major " finds an entry named
     * Major. A null entity or list gives -1.
     */
    public static int findEntityIndex(String entity, AbstractNamedRemoteEntity[] list) {
    	if (entity != null && list != null) {
    		String value = entity.trim();
    		for (int index = 0; index < list.length; index++) {
    			if (list[index] != null && (value.equalsIgnoreCase(list[index].getName()) || value.equals(list[index].getId()))) {
    				return index;
    			}
    		}
    	}
    	return -1;
    }
    
    /**
     * Same matching rule as the entity overload, applied to scheme arrays.
     */
    public static int findEntityIndex(String entity, RemoteScheme[] list) {
    	if (entity != null && list != null) {
    		String value = entity.trim();
    		for (int index = 0; index < list.length; index++) {
    			if (list[index] != null && (value.equalsIgnoreCase(list[index].getName()) || value.equals(list[index].getId()))) {
    				return index;
    			}
    		}
    	}
    	return -1;
    }
    
    public RemoteUser getRemoteUser(String userName) {
    	try {
    		return service.getUser(token, userName);
    	} catch (RemotePermissionException e) {
    		throw new TrackerException(e);
    	} catch (RemoteAuthenticationException e) {
    		throw new TrackerException(e);
    	} catch (java.rmi.RemoteException e) {
    		throw new TrackerException(e);
    	}
    }
    
    /**
     * Fetches the account this client logs in with.
     */
    public RemoteUser getMyself() {
    	return getRemoteUser(getUser());
    }
    
    /**
     * Looks up a version by name or id among the project's versions. When required is set, a miss
     * throws TrackerException; otherwise it returns null.
     */
    public RemoteVersion getRemoteVersion(String project, String name, boolean required) {
    	RemoteVersion result = null;
    	try {
    		RemoteVersion[] list = service.getVersions(token, project);
    		int index = findEntityIndex(name, list);
    		if (index >= 0) {
    			result = list[index];
    		}
    		
    		if (required && result == null) {
    			throw new TrackerException("Version '" + name + "' not found");
    		}
    		
    		return result;
    	} catch (RemotePermissionException e) {
    		throw new TrackerException(e);
    	} catch (RemoteAuthenticationException e) {
    		throw new TrackerException(e);
    	} catch (RemoteException e) {
    		throw new TrackerException(e);
    	} catch (java.rmi.RemoteException e) {
    		throw new TrackerException(e);
    	} 
    } 
    
    /**
     * Fetches the scheme list for the type, matched ignoring case among Issue Security,
     * Notification and Permission, and finds the name in it. An empty name or an unknown type
     * leaves the list null, which findEntityIndex treats as no match, so the result is null or,
     * when required, a TrackerException.
     */
    public RemoteScheme getScheme(String name, String type, boolean required) {
    	RemoteScheme result = null;
    	Object[] os = null;
    	try {
    		if (!"".equals(name)) {
    			if ("Issue Security".equalsIgnoreCase(type)) {
    				os = service.getSecuritySchemes(token);
    			} else if ("Notification".equalsIgnoreCase(type)) {
    				os = service.getNotificationSchemes(token);
    			} else if ("Permission".equalsIgnoreCase(type)) {
    				os = service.getPermissionSchemes(token);
    			}
    		}
    	} catch (RemotePermissionException e) {
    		throw new TrackerException(e);
    	} catch (RemoteAuthenticationException e) {
    		throw new TrackerException(e);
    	} catch (RemoteException e) {
    		throw new TrackerException(e);
    	} catch (java.rmi.RemoteException e) {
    		throw new TrackerException(e);
    	} 
    	
    	int index = findEntityIndex(name, (RemoteScheme[])os);
    	if (index >= 0) {
    		result = (RemoteScheme) os[index];
    	}
    	
    	if (required && result == null) {
    		throw new TrackerException(type + "scheme '" + name + "' not found");
    	}
    	
    	return result;
    }
   
    /**
     * Resolves a custom field key to its server id. When the account may not list custom fields,
     * it builds the id from the key instead, so "1234" becomes "customfield_1234".
     */
    public String getRemoteFieldId(String field) {
        try {
            return getRemoteField(field).getId();
        } catch (RemotePermissionException e) {
            return getCustomFieldId(field);
        }
    }
    
    /**
     * Returns the server's field name, or the key unchanged when listing custom fields is not
     * permitted.
     */
    public String getRemoteFieldName(String field) {
        try {
            return getRemoteField(field).getName();
        } catch (RemotePermissionException e) {
            return field;
        }
    }
    
    /**
     * Looks up the field by name or id, then tries again with the customfield_ prefix added, so
     * 1234 finds customfield_1234. A permission failure is rethrown as a new checked exception so
     * the two callers can fall back; an unknown field throws TrackerException.
     */
    private RemoteField getRemoteField(String field) throws RemotePermissionException {
        try {
            RemoteField[] list = service.getCustomFields(token);
            int index = findEntityIndex(field, list);
            if (index < 0) {
                String fieldAsId = "customfield_"+field;
                index = findEntityIndex(fieldAsId, list);
                if (index < 0) {
                    throw new TrackerException("Custom field '" + field + "' is not valid");
                }
            }
            return list[index];
        } catch (RemotePermissionException e) {
            throw new RemotePermissionException();
        } catch (RemoteException e) {
            throw new TrackerException(e);
        } catch (java.rmi.RemoteException e) {
            throw new TrackerException(e);
        }
    }

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Takes effect at the next login, which builds the endpoint from it; no normalization is
	 * applied here.
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Changing the user does not end the current session; the new name is used only when login
	 * next needs a token.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Like the user, a new password is used only when login next asks the server for a token.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Replacing the token leaves loginTime unchanged, so isTokenValid still measures its age from
	 * the last login.
	 */
	public void setToken(String token) {
		this.token = token;
	}    
}
