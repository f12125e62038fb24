/*
 * Exposes build requests over REST: a fixed sample request, a listing of queued requests,
 * submission of a new request, and cancellation by request id. The listing, submission and
 * cancellation paths load each request's configuration through ConfigurationManager and check it
 * with SecurityHelper before acting. Submission and cancellation write an audit entry through
 * AuditManager when they succeed. BuildEngine holds the requests; this resource only filters,
 * masks and forwards them.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.FileDelivery;
import com.welremex.quickbuild.PromoteServer;
import com.welremex.quickbuild.PromotionSource;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.PromptAsPasswordInput;
import com.welremex.quickbuild.variable.SecretValueProvider;
import com.welremex.quickbuild.variable.Variable;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Only administrator can request build under another account, otherwise, always
 * the current login account will be used. 
 */
@Path("/build_requests")
public class BuildRequestResource {

	@Path("/sample")
	@GET
	public BuildRequest getSample() {
		// Builds an unsaved request filled with fixed placeholder values so clients can see the
		// request's shape, including a promotion source with two file deliveries and two
		// variables; nothing is queued or stored.
		BuildRequest request = new BuildRequest();
		request.setConfigurationId(10l);
		request.setPriority(5);
		PromotionSource source = new PromotionSource();
		source.setServer(new PromoteServer());
		source.getServer().setUrl("http://another-qb-server:8810");
		source.getServer().setUserName("admin");
		source.getServer().setPassword("admin");
		source.setPromotionName("release");
		source.setBuildId(697l);
		
		FileDelivery delivery = new FileDelivery();
		delivery.setSrcPath("artifacts/dir1");
		delivery.setFilePatterns("**/*.jar");
		source.getDeliveries().add(delivery);

		delivery = new FileDelivery();
		delivery.setSrcPath("artifacts/dir2");
		delivery.setFilePatterns("**/*.war");
		source.getDeliveries().add(delivery);
		
		request.setPromotionSource(source);
		request.setRespectBuildCondition(false);
		
		Map<String, String> variables = request.getVariables();
		variables.put("var_name1", "var_value1");
		variables.put("var_name2", "var_value2");
		
		return request;		
	}
	
	@GET
	public List<BuildRequest> query(@QueryParam("configuration_id") Long configurationId, @QueryParam("trigger_user_id") Long triggerUserId) {
		// Either filter may be null; BuildEngine decides how a null filter is treated.
		List<BuildRequest> requests = BuildEngine.instance.getBuildRequests(configurationId, triggerUserId);
		for (BuildRequest request: requests) {
			// Each returned request carries no build object.
			request.setBuild(null);
			Configuration configuration = ConfigurationManager.instance.load(request.getConfigurationId());
			// A single request under a configuration the caller cannot see makes the whole call
			// fail, rather than that request being dropped.
			if (!SecurityHelper.hasPermission(configuration)) {
				throw new AccessDeniedException("Access denied for build requests under configuration '" 
						+ configuration.getPathName() + "'.");
			}

			// Mask secret and password variables for non-admin users
			if (!SecurityHelper.isAdmin()) {
				for (Map.Entry<String, String> entry: request.getVariables().entrySet()) {
					// A request variable with no matching definition in the configuration is left
					// as is; only variables defined with a secret value provider or a password
					// prompt are replaced by "*****".
					Variable var = configuration.findVar(entry.getKey());
					if (var != null && (var.getValueProvider() instanceof SecretValueProvider || var.getPromptSetting() instanceof PromptAsPasswordInput)) 
						entry.setValue("*****");
				}
			}
		}
		return requests;
	}
	
	@POST
	public Response save(BuildRequest request) {
		Configuration configuration = ConfigurationManager.instance.load(request.getConfigurationId());
		if (!SecurityHelper.hasPermission(configuration, ConfigurationPermission.RUN_BUILD.name())) {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
		// A non-null requester id asks to run under another account, which only admins may do;
		// otherwise the engine receives the current user.
		if (request.getRequesterId() != null && !SecurityHelper.isAdmin()) {
			throw new AccessDeniedException("Only administrator can request build under another account!");
		}
		RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
		// Only accepted requests are audited: looped and rejected requests are skipped, and even
		// accepted ones only when the configuration asks for request auditing.
		if (!result.isLoopedRequest() && result.getRejectReason() == null) {
			if (configuration.findAuditBuildRequest())
				AuditManager.instance.audit(configuration, "Build was requested via REST.");
		}
		
		// A reject reason can carry an HTTP status: "404" alone gives a bare 404 response, while
		// "409:Queue is full" gives status 409 with header statusReason and body "Queue is full",
		// the text after the first colon. Any other reason falls through and is returned inside a
		// 200 result.
		if (result.getRejectReason() != null) {
			if (NumberUtils.isNumber(result.getRejectReason())) {
				return Response.status(Integer.parseInt(result.getRejectReason())).build();
			} else if (result.getRejectReason().contains(":")) {
				String beforeColon = StringUtils.substringBefore(result.getRejectReason(), ":");
				if (NumberUtils.isNumber(beforeColon)) {
					String rejectReason = StringUtils.substringAfter(result.getRejectReason(), ":");
					return Response.status(Integer.parseInt(beforeColon)).header("statusReason", rejectReason).entity(rejectReason).build();
				}
			}
		}
		return Response.ok(result).build();
	}
	
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") String id) {
		// Scans every queued request for the id; an unknown id ends without error and without an
		// audit entry.
		for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
			if (id.equals(request.getId())) {
				Configuration configuration = ConfigurationManager.instance.load(request.getConfigurationId());
				// STOP_BUILD allows cancelling any request; STOP_OWN_BUILD only when the logged-in
				// user is the recorded requester, so a request with a null requester id fails that
				// check.
				if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.STOP_BUILD.name())) {
					BuildEngine.instance.cancelRequest(id);
					AuditManager.instance.audit(configuration, "Build request was cancelled via REST.");
				} else if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.STOP_OWN_BUILD.name())) {
					User user = Context.getUser();
					if (user != null && user.getId().equals(request.getRequesterId())) {
						BuildEngine.instance.cancelRequest(id);
						AuditManager.instance.audit(configuration, "Build request was cancelled via REST.");
					} else {
						throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
					}
				} else {
					throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
				}
				// The scan stops at the first request with this id.
				break;
			}
		}
	}

}
