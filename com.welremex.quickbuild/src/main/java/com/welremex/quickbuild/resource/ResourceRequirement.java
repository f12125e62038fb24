/*
 * States that a build step needs a named resource, gated by a condition script. The resource name
 * is offered from the cached resource list through the choice provider. The condition starts as
 * "true" and must not be empty.
 */
package com.welremex.quickbuild.resource;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Specify a requirement of resource for a build step.
 *
 */
public class ResourceRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceName;
	
	private String condition = "true";
	
	@Editable(order=100)
	@NotEmpty
	@ChoiceProvider("getAvailableResourceNames")
	@Scriptable
	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableResourceNames() {
		List<String> availableResourceNames = new ArrayList<>();
		for (Resource resource: CacheManager.instance.getResources())
			availableResourceNames.add(resource.getName());
		return availableResourceNames;
	}

	@Editable(order=200)
	@Scriptable
	@Script
	@Expressions({"always", "true", "never", "false"})
	@NotEmpty
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
	
}
