/*
 * Keeps the registry of QuickBuild servers for the plugin, stored as one XML text entry per server
 * in a caching JIRA property set, and sends issue and project queries to each server linked to a
 * project. The constructor calls loadServers, which also opens the property set and reads the data
 * version into fields that add, update, remove and generateServerId later rely on. Two in-memory
 * maps are kept in step: servers by id in insertion order, and lowercased name to id for
 * case-insensitive lookup. Query failures on one server are captured in that server's RestResult
 * instead of being thrown, so one unreachable server does not hide the results of the others.
 */
package com.welremex.quickbuild.addons.jira.service;

import com.atlassian.jira.InfrastructureException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.BuildChangeset;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.model.Changeset;
import com.welremex.quickbuild.addons.jira.model.IssueChange;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class QuickBuildManagerImpl implements QuickBuildManager {
	private static Logger logger = Logger.getLogger(QuickBuildManagerImpl.class);

    public static final String APP_PROPERTY_KEY = "com.welremex.quickbuild.addons.jira";

    public static final String DATA_VERSION = "com.welremex.quickbuild.addons.jira.data.version";

    public static final String SERVER_PROPERTY_PREFIX = "quickbuild.addons.jira.server";

    /**
     * Shares the server prefix, so getKeys(SERVER_PROPERTY_PREFIX) returns this counter key too;
     * loadServers skips it because it does not end with SERVER_ID_SUFFIX.
     */
    public static final String NEXT_SERVER_ID = SERVER_PROPERTY_PREFIX
            + ".nextId";

    public static final String SERVER_NAME_SUFFIX = ".serverName";

    public static final String SERVER_ID_SUFFIX = ".serverId";

    /**
     * Stored under DATA_VERSION; a stored value other than 0 and below this one triggers doMigrate
     * during loading.
     */
    private static final int CURRENT_DATA_VERSION = 1;

    private int version;
    
    private PropertySet pluginProperties;

    /**
     * Replaced by the map that loadServers returns in the constructor.
     */
    private Map<Long, QuickBuild> servers = new LinkedHashMap<Long, QuickBuild>();

    /**
     * Keys are lowercased server names; when two servers share a name ignoring case, the one put
     * last owns the entry.
     */
    private Map<String, Long> nameIdMapping = new HashMap<String, Long>();
    
    private final JiraPropertySetFactory jiraPropertySetFactory;
    
    public QuickBuildManagerImpl(JiraPropertySetFactory jiraPropertySetFactory) {
    		this.jiraPropertySetFactory = jiraPropertySetFactory;
    		
    		// Must run before any other call, since it also sets pluginProperties and version.
    		servers = loadServers();
    }

    /**
     * For id 7 this yields "quickbuild.addons.jira.server7.serverId", the key that loadServers
     * parses back into 7.
     */
    private static String buildKeyOfServerKey(Long serverId) {
        return SERVER_PROPERTY_PREFIX + serverId + SERVER_ID_SUFFIX;
    }

    /**
     * Load plugin configuration data into server list.
     *
     * @return server list loaded from the plugin configuration.
     */
    protected Map<Long, QuickBuild> loadServers() {
        pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet(APP_PROPERTY_KEY,
                true);

        version = pluginProperties.getInt(DATA_VERSION);
        // A stored version of 0 is treated as a fresh store: it is stamped with the current
        // version and no servers are read.
        if (version == 0) {
            // set the data version to current version and return an empty list
            pluginProperties.setInt(DATA_VERSION, CURRENT_DATA_VERSION);
            return new LinkedHashMap<Long, QuickBuild>();
        }

        if (CURRENT_DATA_VERSION > version) {
            // Migrate the property database
            logger.info("Migrating plugin properties from version " + version
                    + " to " + CURRENT_DATA_VERSION);
            // Runs before the version is rewritten, so a migration that resets the store still
            // ends with the current version stamped.
            doMigrate();

            // update data version
            pluginProperties.setInt(DATA_VERSION, CURRENT_DATA_VERSION);
        }

        // load servers from plugin config.
        Collection<?> keys = pluginProperties.getKeys(SERVER_PROPERTY_PREFIX);
        Map<Long, QuickBuild> servers = new LinkedHashMap<Long, QuickBuild>();

        for (Object each : keys) {
            String key = (String) each;
            // Only id keys are read; other keys under the prefix, such as NEXT_SERVER_ID, are
            // skipped.
            if (key.endsWith(SERVER_ID_SUFFIX)) {
                // Takes the text between prefix and suffix, e.g. "7" from the example key; a
                // non-numeric middle throws NumberFormatException and aborts loading.
                Long id = Long.valueOf(StringUtils.substringBetween(key,
                        SERVER_PROPERTY_PREFIX, SERVER_ID_SUFFIX));

                String xml = pluginProperties.getText(key);
                // Empty entries are skipped, leaving no server and no name mapping for that id.
                if (!StringUtils.isEmpty(xml)) {
                    QuickBuild server = new QuickBuild();
                    server.fromXML(xml);

                    if (server != null) {
                        servers.put(id, server);
                        // Names are lowercased so get(String) matches case-insensitively.
                        nameIdMapping.put(server.getName().toLowerCase(), id);
                    }
                }
            }
        }

        return servers;
    }

    /**
     * Reset Clear all config data and set the data version to current version
     */
    protected void reset() {
        // clear all config data.
        Collection<?> keys = pluginProperties.getKeys();
        // Removes every key in the property set, the server entries and the id counter included.
        for (Object key : keys) {
            pluginProperties.remove((String) key);
        }

        // set the data version to current version.
        pluginProperties.setInt(DATA_VERSION, CURRENT_DATA_VERSION);
    }

    /**
     * Matches migration method names and captures their target version.
     */
    private static final Pattern pMigrator = Pattern.compile("migrate(\\d+)");

    /**
     * Returns the number after "migrate" in a method name, or 0 when the name has no such part;
     * find() matches anywhere in the name and is case-sensitive, so doMigrate, with its capital M,
     * yields 0. A number of 0 throws IllegalArgumentException, which escapes doMigrate's scan loop
     * and the constructor.
     */
    private static int getMigratorVersion(Method method) {
        Matcher matcher = pMigrator.matcher(method.getName());
        if (matcher.find()) {
            int migrateVersion = Integer.parseInt(matcher.group(1));
            if (migrateVersion == 0)
                throw new IllegalArgumentException("Invalid migrate method name: " + method.getName());
            return migrateVersion;
        } else {
            return 0;
        }
    }

    /**
     * Finds migrators by reflection on the runtime class's declared methods, keeps those numbered
     * above the stored version and invokes them in ascending order; e.g. with version 1 and
     * methods migrate2 and migrate3, migrate2 runs first, then migrate3.
     */
    protected void doMigrate() {
        Method[] methods = getClass().getDeclaredMethods();
        List<Method> queue = new ArrayList<Method>();
        for (Method each : methods) {
            int ver = getMigratorVersion(each);
            if (ver > version) {
                queue.add(each);
            }
        }

        Collections.sort(queue, new Comparator<Method>() {

            public int compare(Method o1, Method o2) {
                int v1 = getMigratorVersion(o1);
                int v2 = getMigratorVersion(o2);
                return v1 - v2;
            }

        });

        // invoke in asc order; a failed migration clears all old data.
        for (Method each : queue) {
            // Lets private migrator methods be invoked.
            each.setAccessible(true);
            try {
                each.invoke(this);
            } catch (IllegalArgumentException e) {
                logger.error(
                        "Failed to migrate from version " + version + " to version " + CURRENT_DATA_VERSION + ". Clear all old data.", e);
                // After a failure the store is wiped and restamped, and the loop still goes on to
                // any later migrators.
                reset();
            } catch (IllegalAccessException e) {
            		logger.error(
                        "Failed to migrate from version " + version + " to version " + CURRENT_DATA_VERSION + ". Clear all old data.", e);
                reset();
            } catch (InvocationTargetException e) {
            		logger.error(
                        "Failed to migrate from version " + version + " to version " + CURRENT_DATA_VERSION + ". Clear all old data.", e);
                reset();
            }
        }
    }

    /**
     * No implementations now.
     */
    @SuppressWarnings("unused")
    private void migrator0() {
    }

    /**
     * Assigns a fresh id before storing, so any id already set on the argument is overwritten;
     * both maps and the stored XML entry use that id.
     */
    public synchronized void add(QuickBuild server) {
        server.setId(generateServerId());
        servers.put(server.getId(), server);
        nameIdMapping.put(server.getName().toLowerCase(), server.getId());

        String serverKey = buildKeyOfServerKey(server.getId());
        pluginProperties.setText(serverKey, server.toXML());
    }

    protected synchronized Long generateServerId() {
        // The counter is written back before the id is returned, so each call yields the stored
        // value plus one, e.g. 3 becomes 4 and 4 is stored; the method is synchronized so two
        // concurrent adds cannot read the same counter.
        Long nextServerId = pluginProperties.getLong(NEXT_SERVER_ID) + 1;
        pluginProperties.setLong(NEXT_SERVER_ID, nextServerId);
        return nextServerId;
    }

    /**
     * Unknown ids are ignored; otherwise the server leaves both maps and its stored entry, and any
     * exception is rethrown as InfrastructureException.
     */
    public void remove(Long serverId) {
        QuickBuild original = servers.get(serverId);
        if (original == null) {
            return;
        }

        try {
            String serverKey = buildKeyOfServerKey(serverId);
            servers.remove(serverId);
            nameIdMapping.remove(original.getName().toLowerCase());

            pluginProperties.remove(serverKey);
        } catch (Exception e) {
            throw new InfrastructureException(
            		"Could not remove quickbuild index", e);
        }
    }

    /**
     * Replaces the server under its existing id and rewrites its XML entry; the name entry that
     * pointed at this id is swapped for the new lowercased name, and a server whose id has no name
     * entry gets none added.
     */
    public synchronized void update(QuickBuild server) {
        servers.put(server.getId(), server);

        for (String name : nameIdMapping.keySet()) {
            Long id = nameIdMapping.get(name);
            if (id.equals(server.getId())) {
                // remove the old name mapping
                nameIdMapping.remove(name);

                // put the new name -> id mapping
                nameIdMapping.put(server.getName().toLowerCase(), id);
                // Leaving the loop right after changing the map stops the key-set iteration from
                // continuing over a modified HashMap.
                break;
            }
        }

        String serverKey = buildKeyOfServerKey(server.getId());
        pluginProperties.setText(serverKey, server.toXML());
    }

    public QuickBuild get(String serverName) {
        // Lowercased to match how names are stored.
        Long id = nameIdMapping.get(serverName.toLowerCase());
        if (id == null) {
            return null;
        }

        return servers.get(id);
    }

    public QuickBuild get(Long serverId) {
        return servers.get(serverId);
    }

    public Collection<QuickBuild> getServers() {
        // The live values view of the map, in insertion order.
        return servers.values();
    }

    public boolean hasServer(String serverName) {
        return get(serverName) != null;
    }

    /**
     * Union of every server's configurations for the project key; duplicates across servers
     * collapse into one entry.
     */
    public Set<String> getConfigurations(String projectKey) {
        Set<String> configurations = new HashSet<String>();
        for (QuickBuild each : servers.values()) {
            Set<String> set = each.getConfigurations(projectKey);
            if (set.size() > 0) {
                configurations.addAll(set);
            }
        }
        return configurations;
    }

    /**
     * Stops at the first server that has any configuration for the project.
     */
    public boolean isProjectAssociated(String projectKey) {
        for (QuickBuild each: servers.values()) {
            if (!each.getConfigurations(projectKey).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one RestResult per server that defines the issue's project, in server order; servers
     * without the project are left out rather than given an empty result.
     */
    public List<RestResult<BuildSet>> getIssueBuilds(Issue issue) {
        List<RestResult<BuildSet>> result = new ArrayList<RestResult<BuildSet>>();
        
        String projectKey = issue.getProjectObject().getKey();
        for (QuickBuild server : servers.values()) {
            if (!server.isProjectDefined(projectKey)) {
                continue;
            }
            RestResult<BuildSet> rr = new RestResult<BuildSet>(server);

            try {
                // get the relative buildset
                QuickBuildClient client = server.createClient();
                BuildSet b = client.getBuildsOfIssue(issue);
                rr.setResult(b);
            } catch (Exception e) {
                // On failure the result is left unset and only the message is recorded, so the
                // loop carries on to the next server.
                rr.addError(e.getMessage());
            }

            result.add(rr);
        }

        return result;
    }

    public List<RestResult<List<BuildChangeset>>> getIssueChanges(Issue issue) {
        List<RestResult<List<BuildChangeset>>> result = new ArrayList<RestResult<List<BuildChangeset>>>();
        
        String projectKey = issue.getProjectObject().getKey();
        for (QuickBuild server : servers.values()) {
            if (!server.isProjectDefined(projectKey)) {
                continue;
            }
            RestResult<List<BuildChangeset>> rr = new RestResult<List<BuildChangeset>>(server);

            try {
                QuickBuildClient client = server.createClient();

                List<BuildChangeset> changes = client.getChangesOfIssue(issue);
                rr.setResult(changes);
            } catch (Exception e) {
                // Unlike getIssueBuilds, a failed server still gets an empty list as its result
                // alongside the error.
                rr.setResult(new ArrayList<BuildChangeset>());
                rr.addError(e.getMessage());
            }

            result.add(rr);
        }

        return result;
    }

    @Deprecated
    protected List<IssueChange> generateChanges(List<BuildChangeset> changesets) {
        // Flattens the changesets of all builds, keeps the first change for each id and repository
        // pair, and sorts by IssueChange's natural order; e.g. the same commit reached through two
        // builds appears once.
        List<IssueChange> changes = new ArrayList<IssueChange>();
        Set<String> keys = new HashSet<String>();
        for (BuildChangeset changeset: changesets) {
            for (Changeset c: changeset.getChangesets()) {
                // Combining id and repository name keeps equal ids from different repositories as
                // separate changes.
                String key = c.getId() + ":" + c.getRepositoryName();
                if (!keys.contains(key)) {
                    keys.add(key);
                    IssueChange change = new IssueChange(c);
                    changes.add(change);
                }
            }
        }
        Collections.sort(changes);
        return changes;
    }

    /**
     * Same per-server pattern as getIssueBuilds, keyed by the project directly; a failed server's
     * RestResult holds only the error message.
     */
    public List<RestResult<BuildSet>> getProjectBuilds(Project project) {
        List<RestResult<BuildSet>> result = new ArrayList<RestResult<BuildSet>>();
        
        for (QuickBuild server : getServers()) {
            if (server.isProjectDefined(project.getKey())) {
                RestResult<BuildSet> rr = new RestResult<BuildSet>(server);

                try {
                    // get the relative buildset
                    QuickBuildClient client = server.createClient();
                    BuildSet buildset = client.getBuildsOfProject(project.getKey());
                    rr.setResult(buildset);
                } catch (Exception e) {
                    rr.addError(e.getMessage());
                }

                result.add(rr);
            }
        }

        return result;
    }

}
