/*
 * Persists a named resource whose amount on each grid node comes from its providers. Every
 * provider whose node selection matches a node adds the integer that its count expression
 * evaluates to. The overall count sums this over all grid nodes. The used count sums what running
 * steps of given build requests hold. Equality depends on the name only.
 */
package com.welremex.quickbuild.model;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.resource.ResourceProvider;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.EasyMap;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.validation.constraints.Size;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class Resource extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Resource.class);
	
	@Column(unique=true, nullable=false)
	private String name;
	
	@Column(length = 2048)
	private String description;

	/**
	 * Providers are stored together in one large-object column. The getter's Size constraint
	 * requires between 1 and 10000 of them.
	 */
	@Lob
	@Column(nullable=false, length = 1048576)
	private ArrayList<ResourceProvider> providers = new ArrayList<>();
	
	@Editable(order = 100)
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order = 200)
	@Multiline
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(order = 300, description = "Specify providers of this resource.")
	@Size(min = 1, max = 10000)
	public ArrayList<ResourceProvider> getProviders() {
		return providers;
	}

	public void setProviders(ArrayList<ResourceProvider> providers) {
		this.providers = providers;
	}

	@Override
	public boolean equals(Object other) {
        // The identity check comes first, and the instanceof test also turns away null.
        if (this == other)
            return true;
        if (!(other instanceof Resource))
            return false;
        Resource otherResource = (Resource) other;
        return new EqualsBuilder()
            .append(getName(), otherResource.getName())
            .isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder(17, 37)
	        .append(getName())
	        .toHashCode();
	}

	@ScriptApi("Get total number of resources provided by specified node.")
	public int getCount(GridNode node) {
		int count = 0;
		try {
			for (ResourceProvider provider: getProviders()) {
				if (provider.getNodeSelection().matches(node, Lists.newArrayList(getName()))) {
					String result = ScriptEngine.instance.interpolate(provider.getResourceCount(), 
							Context.buildEvalContext(provider, EasyMap.create("node", node)));
					count += Integer.parseInt(result);
				}
			}
		} catch (Exception e) {
			logger.error(String.format("Error calcualting resource count (resource: %s, node: %s)", 
					getName(), node.getAddress()), e);
		}
		return count;
	}
	
	@ScriptApi("Get total number of resource provided by all nodes.")
	public int getCount() {
		int count = 0;
		for (GridNode node: Grid.instance.getAllNodes())
			count += getCount(node);
		return count;
	}
	
	@ScriptApi("Get total number of used resources by specified build requests.")
	public int getUsedCount(List<BuildRequest> requests) {
		int count = 0;
		for (BuildRequest request: requests) {
			Build build = request.getBuild();
			for (StepRuntime runtime: build.getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING) {
					Integer usageCount = runtime.getResources().get(getName());
					if (usageCount != null)
						count += usageCount;
				}
			}
		}
		return count;
	}
	
}
