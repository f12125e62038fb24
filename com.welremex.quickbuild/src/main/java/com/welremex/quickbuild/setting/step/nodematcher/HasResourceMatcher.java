/*
 * Matches nodes that have a named resource, and supplies resource names from the cache manager,
 * sorted by name, as expression choices for the editor.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On node with specified resource", order=15)
public class HasResourceMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private String resource;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// The reason text names the resource in both outcomes, so a rejected node shows which
		// resource it lacked.
		boolean result = node.hasResource(getResource());
		if (result) 
			return new MatchResult(true, "Has resource '" + getResource() + "'");
		else 
			return new MatchResult(false, "Does not have resource '" + getResource() + "'");
	}

	@Editable(name="Resource")
	@NotEmpty
	@Scriptable
	@ExpressionProvider(value="getResourceChoices")
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getResourceChoices() {
		// LinkedHashMap keeps insertion order, so the sorted order below carries over into the
		// returned choices.
		Map<String, String> choices = new LinkedHashMap<>();
		List<Resource> resources = CacheManager.instance.getResources();
		// Orders resources by the natural String order of their names, which is case-sensitive.
		Collections.sort(resources, new Comparator<Resource>() {

			@Override
			public int compare(Resource r1, Resource r2) {
				return r1.getName().compareTo(r2.getName());
			}
			
		});
		
		// Each entry maps a name to itself; duplicate names collapse into a single map entry.
		for (Resource resource: resources) 
			choices.put(resource.getName(), resource.getName());
		return choices;
	}
}
