/*
 * Queries a QuickBuild server's REST endpoints through a Jersey client that uses HTTP basic
 * authentication, and turns the string responses into model objects through JerseyParser. Each
 * public method walks the configurations the server associates with a JIRA project key.
 * getBuildsOfProject gets the latest builds, getBuildsOfIssue gets the builds tied to an issue,
 * and getChangesOfIssue gets changesets and then groups them under the builds that contain them.
 * Any response other than 200 becomes a RuntimeException whose message is the response body. One
 * request failing stops the whole call.
 */
package com.welremex.quickbuild.addons.jira.service;

import com.atlassian.jira.issue.Issue;
import com.welremex.quickbuild.addons.jira.model.BuildChangeset;
import com.welremex.quickbuild.addons.jira.model.BuildFragment;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.model.Changeset;
import com.welremex.quickbuild.addons.jira.model.JerseyParser;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ClientResponse.Status;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Client for communication with QuickBuild REST Services
 */
@SuppressWarnings("deprecation")
public class QuickBuildClient {
	private static final Logger logger = Logger
			.getLogger(QuickBuildClient.class);

	private final QuickBuild server;// server reference
	/**
	 * Built once per instance in the constructor and reused for every request.
	 */
	private final Client client;

	final static String BASE_URL = "/rest/jira";
	final static String BUILDS_URL = BASE_URL + "/builds";
	private final static String CONFIGURATION_ID_URL = "/rest/ids";

	public QuickBuildClient(QuickBuild server) {
		this.server = server;
		this.client = createClient();
		// Credentials are read once here, with the password decrypted by getPassword. A later
		// change to the server's credentials needs a new client.
		client.removeAllFilters();
		client.addFilter(new HTTPBasicAuthFilter(server.getUsername(), server
				.getPassword()));
	}
	
	private Client createClient() {
		// Client.create runs with the context class loader set to this class's loader, so Jersey's
		// lookups use this class's loader. The previous loader is restored in finally even when
		// creation throws.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		      Client client = null;
		    try {
		      Thread.currentThread().setContextClassLoader(getClass()
		        .getClassLoader());
		      client = Client.create();
		    } finally {
		      Thread.currentThread().setContextClassLoader(cl);
		    }
		    if (client == null) {
		      throw new RuntimeException("Unable to create Jersey client.");
		    }
		    return client;
	}

	public BuildSet getBuildsOfProject(String projectKey) {
		// Sends one request per associated configuration. Unlike the issue methods, no
		// associations simply gives an empty BuildSet, and configurationPath is not set on the
		// fragments.
		BuildSet buildset = new BuildSet(server);
		for (String configuration : server.getConfigurations(projectKey)) {
			List<BuildFragment> builds = getLatestBuilds(configuration);
			buildset.getBuilds().put(configuration, builds);
		}
		return buildset;
	}
	
	public BuildSet getBuildsOfIssue(Issue issue) {
		String projectKey = issue.getProjectObject().getKey();
		Set<String> configurations = server.getConfigurations(projectKey);
		if (configurations.isEmpty()) {
			throw new RuntimeException(
					"No configuration found! Please associate the JIRA project with QuickBuild configuration(s) from Administration -> QuickBuild Server.");
		}

		// Each fragment is tagged with the configuration it was fetched for, and the lists are
		// stored in the order the configurations come back.
		BuildSet buildset = new BuildSet(server);
		for (String configuration : configurations) {
			List<BuildFragment> builds = getIssueBuilds(configuration, issue.getKey());
			for (BuildFragment b: builds) {
				b.setConfigurationPath(configuration);
			}
			buildset.getBuilds().put(configuration, builds);
		}
		return buildset;
	}

	public List<BuildChangeset> getChangesOfIssue(Issue issue) {
		String projectKey = issue.getProjectObject().getKey();
		Set<String> configurations = server.getConfigurations(projectKey);
		if (configurations.isEmpty()) {
			throw new RuntimeException(
					"No configuration found! Please associate the JIRA project with QuickBuild configuration(s) from Administration -> QuickBuild Server.");
		}

		// For each configuration, this collects the distinct build ids of up to 50 changesets and
		// fetches those builds in one request. Each build then takes its matching changesets, and
		// builds with none are skipped. For example, changesets in builds 7, 7 and 9 give ids [7,
		// 9] and then groups 7 with two changes and 9 with one.
		List<BuildChangeset> changes = new ArrayList<BuildChangeset>();

		for (String configuration : configurations) {
			logger.debug("Retrieving from configuration: " + configuration);
			
			// This return one list of changeset or empty list
			List<Changeset> subchanges = getIssueChanges(configuration, issue);
	
			List<Long> buildIds = new ArrayList<Long>();
	
			for (Changeset each : subchanges) {
				// List.contains removes repeated ids while keeping the first-seen order for the
				// request.
				if (!buildIds.contains(each.getBuildId()))
					buildIds.add(each.getBuildId());
			}
	
			List<BuildFragment> builds = getBuildsByIds(configuration, buildIds);
	
			logger.debug("Found total " + builds.size() + " builds.");
	
			for (BuildFragment each : builds) {
				BuildChangeset buildchange = new BuildChangeset(each);
	
				Iterator<Changeset> it = subchanges.iterator();
				while (it.hasNext()) {
					Changeset change = it.next();
					if (each.getId().equals(change.getBuildId())) {
						buildchange.addChangeset(change);
						// Removing matched changesets puts each one into at most one group and
						// shortens the scans for later builds. Changesets whose build is not
						// returned are dropped.
						it.remove();// remove from list
					}
				}
	
				if (buildchange.size() > 0)
					changes.add(buildchange);
			}
		}

		logger.debug("buildchangeset size: " + changes.size());
		return changes;
	}

	// number of entries requested per query
	private static int DEFAULT_SIZE = 50;

	private List<BuildFragment> getLatestBuilds(String configuration) {
		// Build path
		//  /rest/jira/builds/{configuration} (--> return latest builds)
		WebResource resource = client.resource(server.getHost()).path(BUILDS_URL).path(configuration).queryParam("count", String.valueOf(DEFAULT_SIZE));

		ClientResponse response = resource.get(ClientResponse.class);

		Status status = response.getClientResponseStatus();
		String entity = response.getEntity(String.class);
		if (status == Status.OK) {// if OK
			return JerseyParser.parseBuilds(server, entity);
		} else {
			throw new RuntimeException(entity);
		}
	}

	private List<BuildFragment> getBuildsByIds(String configuration, List<Long> buildIds) {
		// An empty id list returns an immutable empty list and sends no request.
		if (buildIds.isEmpty()) return Collections.emptyList();
		
		// Ids are joined with commas, so [7, 9] is sent as ids=7,9.
		String ids = StringUtils.join(buildIds, ",");

		// Build path
		//  /rest/jira/builds/{configuration}?ids=...
		WebResource resource = client.resource(server.getHost()).path(BUILDS_URL).path(configuration).queryParam("ids", ids);
		ClientResponse response = resource.get(ClientResponse.class);

		Status status = response.getClientResponseStatus();
		String entity = response.getEntity(String.class);

		if (status == Status.OK) {// if OK
			return JerseyParser.parseBuilds(server, entity);
		} else {
			throw new RuntimeException(entity);
		}
	}

	private List<BuildFragment> getIssueBuilds(String configuration, String key) {		
		// Build path
		//  /rest/jira/{key}/builds/{configuration}

		WebResource resource = client.resource(server.getHost()).path(BASE_URL).path(key).path("builds").path(configuration);
		ClientResponse response = resource.get(ClientResponse.class);

		Status status = response.getClientResponseStatus();
		String entity = response.getEntity(String.class);
		if (status == Status.OK)
			return JerseyParser.parseBuilds(server, entity); // [{build},{build},...]
		else
			throw new RuntimeException(entity);
	}

	private List<Changeset> getIssueChanges(String configuration, Issue issue) {
		// Build path
		//  /rest/jira/{key}/changes/{configuration}
		WebResource resource = client.resource(server.getHost()).path(BASE_URL).path(issue.getKey()).path("changes").path(configuration).queryParam("count", String.valueOf(DEFAULT_SIZE));
		
		ClientResponse response = resource.get(ClientResponse.class);
		Status status = response.getClientResponseStatus();
		String entity = response.getEntity(String.class);
		if (status == Status.OK)
			return JerseyParser.parseChanges(entity);
		else
			throw new RuntimeException(entity);
	}

	/**
	 * Looks up the id of a configuration by its path.
	 * 
	 * @return configuration id
	 */
	@Deprecated
	public Long getConfigurationId(String path) {
		// Build path
			//  /rest/ids?configuration_path=...
		WebResource resource = client.resource(server.getHost()).path(CONFIGURATION_ID_URL).queryParam("configuration_path", path);
		// A 200 body must be plain decimal text; anything else makes Long.valueOf throw
		// NumberFormatException.
		ClientResponse response = resource.get(ClientResponse.class);
		String entity = response.getEntity(String.class);
		Status status = response.getClientResponseStatus();
		if (status == Status.OK)
			return Long.valueOf(entity);
		else
			throw new RuntimeException(entity);
	}
}
