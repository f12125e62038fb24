/*
 * Exposes build-grid tokens over REST. Agents can be authorized or unauthorized by ip and port,
 * and tokens can be listed with optional filters, saved, fetched or deleted by id. Every endpoint
 * first requires build-grid management permission. Creation and removal go through TokenManager.
 * The ip/port and address lookups in unauthorize and list read from CacheManager instead, so those
 * results reflect what the cache holds.
 */
package com.welremex.quickbuild.rest.resources;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/tokens")
public class TokenResource {

	/**
	 * This is a convenient interface for quick agent authorization. After being called, a token will be 
	 * created for the given ip and port and saved. 
	 * <p>
	 * Similar to {@link #save(Token)} method, but will bypass bean validation 
	 * {@link BeanUtils#validate(Object)}. 
	 * 
	 * @param ip
	 * 			ip address of the agent
	 * @param port
	 * 			port of the agent listens to
	 * @return
	 *			Id of the token created 			
	 */
	@Path("authorize")
	@GET
	public Long authorize(@QueryParam("ip") String ip, @QueryParam("port") int port) {
		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		if (ip == null)
			throw new RuntimeException("ip address should be specified");
		
		if (port == 0)
			throw new RuntimeException("port should be specified");

		Token token = new Token();
		token.setIp(ip);
		token.setPort(port);
		// Only ip and port are known at this point, so the host name gets a fixed placeholder.
		token.setHostName("<Unknown>");
		// The token value is a fresh random UUID string, so each call creates a distinct token
		// even for an ip and port already authorized.
		token.setValue(UUID.randomUUID().toString());
		
		TokenManager.instance.save(token);
		// The id is read after save so that the caller gets the id that saving gave the token.
		return token.getId();
	}
	
	@Path("unauthorize")
	@GET
	public Long unauthorize(@QueryParam("ip") String ip, @QueryParam("port") int port) {
		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		if (ip == null)
			throw new RuntimeException("ip address should be specified");
		
		if (port == 0)
			throw new RuntimeException("port should be specified");

		// The lookup is by the ip and port pair; when the cache has no token for it, nothing is
		// deleted and null is returned instead of an error.
		Token token = CacheManager.instance.getToken(ip, port);
		if (token != null) {
			TokenManager.instance.delete(token);
			return token.getId();
		} else {
			return null;
		}
	}
	
	@GET
	public Collection<Token> list(@QueryParam("address") String address, 
			@QueryParam("ip") String ip, 
			@QueryParam("port") int port) {
		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		Token token;
		if (address != null) {
			token = CacheManager.instance.getTokenByAddress(address);
			if (token != null)
				return Lists.newArrayList(token);
			else
				return new ArrayList<Token>();
		} else if (ip != null && port != 0) {
			token = CacheManager.instance.getToken(ip, port);
			if (token != null)
				return Lists.newArrayList(token);
			else
				return new ArrayList<Token>();
		} else {
			return CacheManager.instance.getTokens();
		}
	}

	@POST
	public Long save(Token token) {
		// Validation runs before the permission check, so a caller without permission can still
		// reach validation of the submitted token.
		BeanUtils.validate(token);

		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		TokenManager.instance.save(token);
		return token.getId();
	}

	@Path("/{id}")
	@GET
	public Token get(@PathParam("id") Long id) {
		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return TokenManager.instance.get(id);
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.canManageBuildGrid()) 
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		Token token = TokenManager.instance.load(id);
		TokenManager.instance.delete(token);
	}
}
