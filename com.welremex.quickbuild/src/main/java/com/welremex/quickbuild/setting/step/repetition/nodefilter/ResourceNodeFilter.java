/*
 * Accepts a node when a named resource has a positive count on it. The resource name is an
 * editable, scriptable setting, and the editor offers the cached resource names, sorted, as
 * choices. Matching looks the resource up by that name.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "Node with specified resource defined", order = 195)
@Current(Step.class)
public class ResourceNodeFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	private String resource;

	@Editable(name = "Resource")
	@NotEmpty
	@Scriptable
	@ExpressionProvider("getResourceChoices")
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getResourceChoices() {
		Map<String, String> choices = new LinkedHashMap<>();
		List<Resource> resources = CacheManager.instance
				.getResources();
		Collections.sort(resources, new Comparator<Resource>() {

			@Override
			public int compare(Resource r1, Resource r2) {
				return r1.getName().compareTo(r2.getName());
			}

		});

		for (Resource resource : resources)
			choices.put(resource.getName(), resource.getName());

		return choices;
	}

	@Override
	public boolean matches(Step step, GridNode node) {
		Resource resource = ResourceManager.instance.get(getResource());
		// A count of zero on this node means the node lacks the resource, so it is rejected.
		return resource.getCount(node) > 0;
	}

}
