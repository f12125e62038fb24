/*
 * Starts a build over REST, either from a bare configuration id or from a full build request
 * passed encoded in the query string. In both paths the target configuration must grant the
 * current user run-build permission. The request goes to the build engine under the current user,
 * and an audit entry is written when the configuration asks for build requests to be audited. An
 * encoded request is URL-decoded, then Base64-decoded to UTF-8 text, then parsed as JSON or XML
 * depending on the Content-Type header.
 */
package com.welremex.quickbuild.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Charsets;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.rest.providers.JsonProvider;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.wicket.request.UrlDecoder;

@Path("trigger")
public class TriggerResource {

	@GET
	public RequestResult query(@QueryParam("configuration_id") Long configurationId, 
			@QueryParam("build_request") String encodedBuildRequest, @HeaderParam("Content-Type") String contentType) {
		// When both parameters are given, configuration_id wins and build_request is ignored.
		if (configurationId != null) {
			Configuration configuration = ConfigurationManager.instance.load(configurationId);
			if (!SecurityHelper.hasPermission(configuration, ConfigurationPermission.RUN_BUILD.name())) 
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
			
			// This request carries only the configuration id, with everything else left at the
			// BuildRequest defaults.
			BuildRequest request = new BuildRequest();
			request.setConfigurationId(configurationId);
			
			RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
			// The audit comes after requestBuild, so an entry is written only if requesting the
			// build did not throw.
			if (configuration.findAuditBuildRequest())
				AuditManager.instance.audit(configuration, "Build was requested via REST.");
			return result;
		} else if (encodedBuildRequest != null) {
			// Decoding happens in two layers: URL path decoding first, then Base64 to bytes read
			// as UTF-8. A client must therefore Base64-encode the serialized request and then
			// URL-encode the result.
			String buildRequestString = UrlDecoder.PATH_INSTANCE.decode(encodedBuildRequest, Charsets.UTF_8);
			buildRequestString = new String(Base64.decodeBase64(buildRequestString), Charsets.UTF_8);
			
			BuildRequest buildRequest;
			// Only a header exactly equal to "application/json" selects JSON. A missing header, or
			// one with parameters such as "application/json; charset=UTF-8", falls through to the
			// XML branch.
			if (MediaType.APPLICATION_JSON_TYPE.toString().equals(contentType)) {
				try {
					buildRequest = JsonProvider.mapper.readValue(buildRequestString, BuildRequest.class);
				} catch (JsonProcessingException e) {
					// Jackson's checked parse error is wrapped so the method needs no throws
					// clause.
					throw new RuntimeException(e);
				}
			} else {
				buildRequest = (BuildRequest) VersionedDocument.xstream.fromXML(buildRequestString);
			}
			
			// Permission is checked against the configuration named inside the decoded request,
			// which is known only after parsing.
			Configuration configuration = ConfigurationManager.instance.load(buildRequest.getConfigurationId());
			if (!SecurityHelper.hasPermission(configuration, ConfigurationPermission.RUN_BUILD.name())) 
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
			
			RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, buildRequest);
			if (configuration.findAuditBuildRequest())
				AuditManager.instance.audit(configuration, "Build was requested via REST.");
			return result;
		} else {
			throw new RuntimeException("Either configuration_id or build_request should be specified");
		}
	}
}
