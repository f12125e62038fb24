/*
 * Serves builds over REST: filtered search and counting, admin-only create or update, lookup by
 * id, deletion, and single attributes or related builds of one build. Search filters are collected
 * in a SearchBuildsOption whose criterions feed BuildManager; lookups by id go to BuildManager or,
 * in get and the step, variable and step-runtime listings, first to the live copy BuildEngine
 * holds. Endpoints that return build data check the build's configuration through SecurityHelper,
 * and query and get clear step, repository-runtime and variable data the caller has no permission
 * for. In get, getVersion and the filtered search, a version cached for an active build in
 * CacheManager replaces the stored version.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.BuildDependence;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.page.find.SearchBuildsOption;
import com.welremex.quickbuild.web.page.util.NodeSelectionBean;
import com.welremex.quickbuild.web.page.util.UserSelectionBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.hibernate.criterion.Order;

@Path("/builds")
public class BuildResource {

	@GET
	public List<Build> query(
			@QueryParam("configuration_id") Long configurationId, 
			@QueryParam("request_id") String requestId, 
			@QueryParam("recursive") boolean recursive, 
			@QueryParam("from_date") String fromDate, 
			@QueryParam("to_date") String toDate, 
			@QueryParam("version") String version, 
			@QueryParam("status") String status, 
			@QueryParam("user_id") Long userId, 
			@QueryParam("master_node") String masterNode, 
			@QueryParam("promoted_from_id") Long promotedFromId, 
			@QueryParam("first") int first, 
			@QueryParam("count") int count) {
		List<Build> builds;
		// A request id overrides every other filter: the result is the single build the engine has
		// recorded for that request, or an empty list.
		if (requestId == null) {
			SearchBuildsOption findOption = new SearchBuildsOption();
			if (promotedFromId != null) {
				// Only builds promoted from this build are matched.
				findOption.setPromotedFrom(BuildManager.instance.load(promotedFromId));
			}
			if (userId != null) {
				List<UserSelectionBean> userSelections = new ArrayList<>();
				UserSelectionBean selection = new UserSelectionBean();
				selection.setUser(UserManager.instance.load(userId));
				userSelections.add(selection);
				findOption.setUserSelections(userSelections);
			}
			if (status != null)
				findOption.setStatus(Build.Status.valueOf(status));
			if (version != null)
				findOption.setVersions(version);
			if (masterNode != null) {
				List<NodeSelectionBean> nodeSelections = new ArrayList<>();
				NodeSelectionBean selection = new NodeSelectionBean();
				selection.setNode(masterNode);
				nodeSelections.add(selection);
				findOption.setMasterNodeSelections(nodeSelections);
			}
			try {
				// A value containing a space is parsed as a date with hours and minutes, otherwise
				// as a bare date; text that fails to parse becomes a RuntimeException.
				if (fromDate != null) {
					if (fromDate.indexOf(' ') != -1) 
						findOption.setFromDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fromDate));
					else 
						findOption.setFromDate(new SimpleDateFormat("yyyy-MM-dd").parse(fromDate));
				}
				if (toDate != null) {
					if (toDate.indexOf(' ') != -1) 
						findOption.setToDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(toDate));
					else 
						findOption.setToDate(new SimpleDateFormat("yyyy-MM-dd").parse(toDate));
				}
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			if (configurationId != null)
				findOption.setConfiguration(ConfigurationManager.instance.load(configurationId));
			findOption.setRecursive(recursive);
			
			// Highest ids come first, so first is an offset into that descending order and count
			// is the page size.
			SearchCriteria criteria = new SearchCriteria(findOption.getCriterions(), Order.desc("id"));
			// An absent count query parameter binds to 0, so callers must always pass a positive
			// count.
			if (count == 0) 
				throw new RuntimeException("Please specify number of builds to query.");
			builds = BuildManager.instance.search(criteria, first, count); 
			for (Build build : builds) {
				// One inaccessible build fails the whole search instead of being filtered out.
				if (!SecurityHelper.hasPermission(build.getConfiguration())) {
					throw new AccessDeniedException("Access denied for builds under configuration '" 
							+ build.getConfiguration().getPathName() + "'.");
				}
				// For a build still active in the cache, the cached build's version is reported
				// instead of the stored one.
				Pair<Build, Date> active = CacheManager.instance.getActiveBuild(build.getId());
				if (active != null)
					build.setVersion(active.getFirst().getVersion());				
			}
		} else {
			builds = new ArrayList<>();
			Long buildId = BuildEngine.instance.getBuildId(requestId, null);
			if (buildId != null) {
				Build build = BuildManager.instance.load(buildId);
				if (!SecurityHelper.hasPermission(build.getConfiguration())) {
					throw new AccessDeniedException("Access denied for builds under configuration '" 
							+ build.getConfiguration().getPathName() + "'.");
				}
				builds.add(build);
			}
		}
		
		// Runs for both branches: step runtimes and repository runtimes are cleared without
		// ACCESS_BUILD_STEPS, variable values without ACCESS_BUILD_VARIABLES, and the build itself
		// is still returned.
		for (Build build: builds) {
			if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_STEPS.name())) {
				build.getStepRuntimes().clear();
				build.getRepositoryRuntimes().clear();
			}
			
			if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_VARIABLES.name())) {
				build.getSecretAwareVariableValues().clear();
			}
		}
		
		return builds;
	}

	@GET
	@Path("/count")
	public int count(
			@QueryParam("configuration_id") Long configurationId, 
			@QueryParam("request_id") String requestId, 
			@QueryParam("recursive") boolean recursive, 
			@QueryParam("from_date") String fromDate, 
			@QueryParam("to_date") String toDate, 
			@QueryParam("version") String version, 
			@QueryParam("status") String status, 
			@QueryParam("user_id") Long userId) {
		// Takes the same filters as query except master node and promoted-from, with no ordering
		// or paging because only the total is needed.
		if (requestId == null) {
			SearchBuildsOption findOption = new SearchBuildsOption();
			if (userId != null) {
				List<UserSelectionBean> userSelections = new ArrayList<>();
				UserSelectionBean selection = new UserSelectionBean();
				selection.setUser(UserManager.instance.load(userId));
				userSelections.add(selection);
				findOption.setUserSelections(userSelections);
			}
			if (status != null)
				findOption.setStatus(Build.Status.valueOf(status));
			if (version != null)
				findOption.setVersions(version);
			try {
				if (fromDate != null) {
					if (fromDate.indexOf(' ') != -1) 
						findOption.setFromDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fromDate));
					else 
						findOption.setFromDate(new SimpleDateFormat("yyyy-MM-dd").parse(fromDate));
				}
				if (toDate != null) {
					if (toDate.indexOf(' ') != -1) 
						findOption.setToDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(toDate));
					else 
						findOption.setToDate(new SimpleDateFormat("yyyy-MM-dd").parse(toDate));
				}
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			if (configurationId != null)
				findOption.setConfiguration(ConfigurationManager.instance.load(configurationId));
			findOption.setRecursive(recursive);
			SearchCriteria criteria = new SearchCriteria(findOption.getCriterions());
			return BuildManager.instance.count(criteria);
		} else {
			// With a request id the count is 1 when the engine maps the request to a build and 0
			// otherwise.
			Long buildId = BuildEngine.instance.getBuildId(requestId, null);
			if (buildId != null)
				return 1;
			else
				return 0;
		}
	}
	
	@POST
	public Long save(Build build) {
		// Only admins may create or modify builds through REST.
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		// The configuration is loaded by the id the submitted build references; the audit entry is
		// written under it.
		Configuration configuration = ConfigurationManager.instance.load(build.getConfiguration().getId());
		String previousAuditContent = null;
		// Validation runs before anything is moved, evicted or saved.
		BeanUtils.validate(build);
		if (build.getId() != null) {
			Build existing = BuildManager.instance.load(build.getId());
			// The stored build is serialized before any change so the audit can record old and new
			// content together.
			previousAuditContent= VersionedDocument.fromBean(existing).toXML();
			// A differing configuration id moves the stored build to the submitted configuration
			// before the save.
			if (!existing.getConfiguration().getId().equals(configuration.getId()))
				BuildManager.instance.move(existing, build.getConfiguration());
			// Evicting the loaded copy leaves the session with no second instance of this id when
			// the submitted build is saved.
			SessionManager.getSession().evict(existing);
		}
		BuildManager.instance.save(build);
		// previousAuditContent is set only when an id was given, so it tells a modification from a
		// creation.
		if (previousAuditContent != null) {
			AuditManager.instance.audit(configuration, 
					"Build " + build.getVersion() + " (#" + build.getId() + ") was modified via REST.", VersionedDocument.fromBean(build).toXML(), previousAuditContent);
		} else {
			AuditManager.instance.audit(
					configuration, 
					"Build " + build.getVersion() + " (#" + build.getId() + ") was added via REST");
		}
		return build.getId();
	}
	
	@Path("/{id}")
	@GET
	public Build get(@PathParam("id") Long id) {
		// A build the engine still holds in memory is preferred over the stored copy, so running
		// builds report live state to callers with step and variable access.
		Build build = BuildEngine.instance.getBuild(id);
		if (build == null)
			build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		// Missing either permission switches to the stored copy, so the clearing below works on
		// that copy and not on the build object the engine keeps in memory.
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_STEPS.name())
				|| !SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_VARIABLES.name()))
			build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_STEPS.name())) {
			build.getStepRuntimes().clear();
			build.getRepositoryRuntimes().clear();
		}
		
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_VARIABLES.name())) {
			build.getSecretAwareVariableValues().clear();
		}
		// As in query, an active build's cached version replaces the stored one.
		Pair<Build, Date> active = CacheManager.instance.getActiveBuild(build.getId());
		if (active != null)
			build.setVersion(active.getFirst().getVersion());
		return build;
	}
	
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		// The build is loaded before deletion so its configuration, version and id are still
		// available for the permission check and the audit message.
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.DELETE_BUILD.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		BuildManager.instance.delete(build);
		// Deletion is audited with no content snapshots.
		AuditManager.instance.audit(
				build.getConfiguration(), 
				"Build " + build.getVersion() + " (#" + build.getId() + ") was deleted via REST.", 
				null, 
				null);
	}
	
	@Path("/{id}/status")
	@GET
	public Build.Status getStatus(@PathParam("id") Long id) {
		// This and the following attribute reads need only basic access to the configuration and
		// read the stored build, not the engine's live copy.
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		return build.getStatus();
	}
	
	@Path("/{id}/begin_date")
	@GET
	public Date getBeginDate(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		return build.getBeginDate();
	}
	
	@Path("/{id}/duration")
	@GET
	public Long getDuration(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		return build.getDuration();
	}
	
	@Path("/{id}/version")
	@GET
	public String getVersion(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		// Same active-build override as get, so this and get report the same version for a running
		// build.
		Pair<Build, Date> active = CacheManager.instance.getActiveBuild(build.getId());
		if (active != null)
			build.setVersion(active.getFirst().getVersion());
		return build.getVersion();
	}
	
	@Path("/{id}/request_id")
	@GET
	public String getRequestId(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		BuildEngine buildEngine = Quickbuild.getInstance(BuildEngine.class);
		// Only requests of this build's configuration are scanned; the first whose build has this
		// id gives the answer, and null means no request in the engine links to the build.
		for (BuildRequest request: buildEngine.getBuildRequests(build.getConfiguration().getId())) {
			if (id.equals(request.getBuild().getId()))
				return request.getId();
		}
		return null;
	}
	
	@Path("/{id}/repositories")
	@GET
	public Collection<Repository> listRepositories(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		// Repositories, steps, variables, promotions, dependencies and dependents all require
		// ACCESS_SETTINGS rather than basic access.
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		return new ArrayList<>(build.getRepositories());
	}
	
	@Path("/{id}/steps")
	@GET
	public Collection<Step> listSteps(@PathParam("id") Long id) {
		// The live copy is preferred so steps of a running build reflect its in-memory state.
		Build build = BuildEngine.instance.getBuild(id);
		if (build == null)
			build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		return build.getSteps();
	}
	
	@Path("/{id}/variables")
	@GET
	public Map<String, String> listVariables(@PathParam("id") Long id) {
		Build build = BuildEngine.instance.getBuild(id);
		if (build == null)
			build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		// Non-admins get the masked form of any value that has one; values without a masked form,
		// and every value for admins, come back as the plain string.
		boolean isAdmin = SecurityHelper.isAdmin();
		Map<String, String> variables = new HashMap<>();
		for (Map.Entry<String, SecretAwareString> entry: build.getSecretAwareVariableValues().entrySet()) {
			if (!isAdmin && entry.getValue().getMasked() != null)
				variables.put(entry.getKey(), entry.getValue().getMasked());
			else
				variables.put(entry.getKey(), entry.getValue().getString());
		}
		return new HashMap<>(variables);
	}
	
	@Path("/{id}/stepRuntimes")
	@GET
	public Map<String, StepRuntime> listStepRuntimes(@PathParam("id") Long id) {
		Build build = BuildEngine.instance.getBuild(id);
		if (build == null)
			build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_STEPS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		// A new map with the same entries is returned rather than the build's own map.
		return new HashMap<>(build.getStepRuntimes());
	}
	
	@Path("/{id}/promotedTo")
	@GET
	public List<Build> listPromotedTo(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		List<Build> promotedTo = new ArrayList<>();
		// Every build promoted from this one must be visible to the caller; a single hidden one
		// fails the call instead of being omitted.
		for (Build each : build.getPromotedTo()) {
			if (!SecurityHelper.hasPermission(each.getConfiguration())) 
				throw new AccessDeniedException("Access denied for builds under configuration '" 
						+ each.getConfiguration().getPathName() + "'.");
			promotedTo.add(each);
		}
		return promotedTo;
	}

	@Path("/{id}/dependencies")
	@GET
	public List<Build> listDependencies(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		List<Build> dependencies = new ArrayList<>();
		// Each dependence links this build to a build it depends on; only that dependency side is
		// returned, with the same all-or-nothing access check.
		for (BuildDependence each : build.getDependencies()) {
			if (!SecurityHelper.hasPermission(each.getDependency().getConfiguration())) 
				throw new AccessDeniedException("Access denied for builds under configuration '" 
						+ each.getDependency().getConfiguration().getPathName() + "'.");
			dependencies.add(each.getDependency());
		}
		return dependencies;
	}

	@Path("/{id}/dependents")
	@GET
	public List<Build> listDependents(@PathParam("id") Long id) {
		Build build = BuildManager.instance.load(id);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name())) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		List<Build> dependents = new ArrayList<>();
		// Mirrors listDependencies but returns the builds that depend on this one.
		for (BuildDependence each : build.getDependents()) {
			if (!SecurityHelper.hasPermission(each.getDependent().getConfiguration())) 
				throw new AccessDeniedException("Access denied for builds under configuration '" 
						+ each.getDependent().getConfiguration().getPathName() + "'.");
			dependents.add(each.getDependent());
		}
		return dependents;
	}
	
}
