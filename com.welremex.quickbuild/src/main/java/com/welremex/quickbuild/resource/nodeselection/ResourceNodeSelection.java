/*
 * Matches a node if any provider of another named resource would select it, so one resource can
 * reuse another's node rules. matchedResources carries the chain of resource names already being
 * followed. A name seen twice means the providers lead back into the chain, and matches throws
 * instead of looping. A target name that the resource manager cannot find also throws.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.resource.ResourceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Node matches another resource", order=199)
public class ResourceNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	private String resource;
	
	@Editable(name="Resource")
	@ChoiceProvider("getAvailableResources")
	@NotEmpty
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableResources() {
		// Sorted by name so the editor lists resources alphabetically.
		List<Resource> resources = ResourceManager.instance.getAll();
		Collections.sort(resources, new Comparator<Resource>() {

			@Override
			public int compare(Resource resource1, Resource resource2) {
				return resource1.getName().compareTo(resource2.getName());
			}
			
		});
		List<String> resourceNames = new ArrayList<>();
		for (Resource resource: resources)
			resourceNames.add(resource.getName());
		return resourceNames;
	}

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		// Example: checking B starting from [] gives [B]. If B's provider points at A, the list
		// becomes [B, A]. If A's provider points back at B, B is already present and the message
		// shows [B, A, B].
		if (matchedResources.contains(getResource())) {
			matchedResources =  new ArrayList<String>(matchedResources);
			matchedResources.add(getResource());
			throw new QuickbuildException("Recursive resource node selection: " + matchedResources);
		}

		// A fresh copy is extended instead of the caller's list, so sibling criteria in an
		// OrSelection or AndSelection do not see names added down this branch.
		matchedResources =  new ArrayList<String>(matchedResources);
		matchedResources.add(getResource());

		Resource resource = ResourceManager.instance.get(getResource());
		if (resource == null)
			throw new QuickbuildException("Unable to find resource '" + getResource() + "' in resource node selection setting");
		for (ResourceProvider provider: resource.getProviders()) {
			if (provider.getNodeSelection().matches(node, matchedResources))
				return true;
		}
		
		return false;
	}
	
}
