/*
 * Holds one grid node address chosen in a form. The @ChoiceProvider annotation names the static
 * getNodeChoices method, whose sorted addresses of all grid nodes are the offered options, and
 * @NotEmpty makes a blank pick fail validation.
 */
package com.welremex.quickbuild.web.page.util;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * One grid node picked in a build filter, identified by its address (host:port).
 */
@Editable
public class NodeSelectionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String node;

	@Editable(order=100, description="Address of the node, in form of host:port")
	@ChoiceProvider("getNodeChoices")
	@NotEmpty
	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public static List<String> getNodeChoices() {
		List<String> addresses = new ArrayList<>();
		for (GridNode each: Grid.instance.getAllNodes())
			addresses.add(each.getAddress());
		Collections.sort(addresses);
		return addresses;
	}
	
	@Override
	public String toString() {
		// A missing pick prints as an empty string rather than "null".
		return node != null?node:"";
	}
	
}
