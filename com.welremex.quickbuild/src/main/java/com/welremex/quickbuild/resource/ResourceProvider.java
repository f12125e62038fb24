/*
 * Describes one way a resource is provided: a node selection picks the nodes, and the resource
 * count gives the number of resources on each matched node. ResourceNodeSelection walks a
 * resource's providers and calls each one's node selection.
 */
package com.welremex.quickbuild.resource;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.resource.nodeselection.NodeSelection;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

/**
 * Specify how to provide a resource.
 *
 */
public class ResourceProvider implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private NodeSelection nodeSelection;

	/**
	 * Held as a string because the field is scriptable. The annotations require it to be
	 * non-empty, numeric and between 0 and 10000, and it starts at "1" when the field is not
	 * edited.
	 */
	private String resourceCount = "1";
	
	@Editable(order=100, description="Specify the node providing this resource.")
	@NotNull
	public NodeSelection getNodeSelection() {
		return nodeSelection;
	}

	public void setNodeSelection(NodeSelection nodeSelection) {
		this.nodeSelection = nodeSelection;
	}

	@Editable(order=200, description="Specify number of resources on matched nodes.")
	@Range(min=0, max=10000)
	@Scriptable
	@Numeric
	@NotEmpty
	public String getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(String resourceCount) {
		this.resourceCount = resourceCount;
	}
	
}
