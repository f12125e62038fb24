/*
 * Accepts a node when a named resource reports a count above zero on it. The resource name is the
 * only state, and matches resolves it through ResourceManager on every call. A static choice
 * provider offers the editor the names of cached resources, sorted.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Resource;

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
	
	public HasResourceMatcher() {
		
	}
	
	public HasResourceMatcher(String resource) {
		this.resource = resource;
	}
	
	@Override
	public boolean matches(GridNode node) {
		// The resource is looked up by name on each call rather than held, so only its name is
		// stored and serialized.
		Resource resource = ResourceManager.instance.get(getResource());
		return resource.getCount(node) > 0;
	}

	@Editable(name="Resource")
	@NotEmpty
	@Scriptable
	@ExpressionProvider("getResourceChoices")
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
	
	// Looked up by name through @ExpressionProvider
	@SuppressWarnings("unused")
	private static Map<String, String> getResourceChoices() {
		Map<String, String> choices = new LinkedHashMap<>();
		List<Resource> resources = CacheManager.instance.getResources();
		// Sorts the returned list in place by name, so the LinkedHashMap below keeps alphabetical
		// order for the editor.
		Collections.sort(resources, new Comparator<Resource>() {

			@Override
			public int compare(Resource r1, Resource r2) {
				return r1.getName().compareTo(r2.getName());
			}
			
		});
		
		// Each name maps to itself, and a repeated name keeps a single entry at its first
		// position.
		for (Resource resource: resources)
			choices.put(resource.getName(), resource.getName());
		return choices;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof HasResourceMatcher))
			return false;
		HasResourceMatcher rhs = (HasResourceMatcher) other;
		return Objects.equal(resource, rhs.resource);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(resource);
	}
	
	@Override
	public String toString() {
		return "has resource [" + getResource() + "]";
	}

	@Override
	public String getName() {
		return "HAS_RESOURCE";
	}

	@Override
	public String toHtml() {
		return "has resource <code>" + getResource() + "</code>";
	}

	/**
	 * Only a non-empty name is required; whether such a resource exists is not checked here.
	 */
	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(resource);
	}
}
