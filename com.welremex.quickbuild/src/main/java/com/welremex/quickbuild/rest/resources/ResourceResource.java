/*
 * Exposes grid resources under /resources: listing, fetching, saving and deleting resource
 * definitions, and reporting per-node totals and free amounts. Reading requires grid access for
 * the current user, while saving and deleting require the right to manage the build grid. Free
 * amounts are the node's count minus what running steps on that node hold, taken from the build
 * requests known to BuildEngine.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/resources")
public class ResourceResource {
	
	@GET
	public Collection<Resource> list() {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return ResourceManager.instance.getAll();
	}
	
	@POST
	public Long save(Resource resource) {
		if (!SecurityHelper.canManageBuildGrid())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		BeanUtils.validate(resource);
		
		ResourceManager.instance.save(resource, null);
		
		return resource.getId();
	}
	
	@Path("/{id}")
	@GET
	public Resource get(@PathParam("id") Long id) {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return ResourceManager.instance.load(id);
	}
	
	@Path("/{id}/available")
	@GET
	public Map<String, Integer> getAvailable(@PathParam("id") Long id) {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		Resource resource = ResourceManager.instance.load(id);
		Map<String, Integer> nodeResources = new HashMap<>();
		
		// Build requests are fetched once and reused for every node.
		List<BuildRequest> requests = BuildEngine.instance.getBuildRequests(null);

		for (GridNode node: Grid.instance.getAllNodes()) {
			// Nodes with a count of 0 for this resource are skipped, both here and in getTotal.
			int total = resource.getCount(node);
			if (total != 0) {
				int used = 0;
				for (BuildRequest request: requests) {
					Build build = request.getBuild();
					// Each build's steps are walked while holding the request's monitor, the same
					// lock any other code synchronizing on that request takes.
					synchronized (request) {
						for (Step step: build.getSteps()) {
							// Only running steps on this node count. Each step's use is looked up
							// by the resource name, and steps that claimed none of this resource
							// add nothing.
							if (step.isRunning() && step.getNodeAddress().equals(node.getAddress())) {
								Integer stepUsed = step.getResources().get(resource.getName());
								if (stepUsed != null)
									used += stepUsed;
							}
						}
					}
				}
				
				// For a total of 4 with running steps holding 1 and 2, available is 1 and the node
				// is listed. A node whose use reaches or exceeds its total is left out of the map.
				int available = total-used;
				if (available > 0)
					nodeResources.put(node.getAddress(), available);
			}
		}
		
		return nodeResources;
	}

	@Path("/{id}/total")
	@GET
	public Map<String, Integer> getTotal(@PathParam("id") Long id) {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		Resource resource = ResourceManager.instance.load(id);
		Map<String, Integer> nodeResources = new HashMap<>();

		for (GridNode node: Grid.instance.getAllNodes()) {
			int count = resource.getCount(node);
			// Only nodes with a nonzero count appear, keyed by node address.
			if (count != 0)
				nodeResources.put(node.getAddress(), count);
		}
		
		return nodeResources;
	}
	
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.canManageBuildGrid())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		ResourceManager.instance.delete(ResourceManager.instance.load(id));
	}
}
