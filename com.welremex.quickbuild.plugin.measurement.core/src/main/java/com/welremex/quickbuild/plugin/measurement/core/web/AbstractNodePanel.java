/*
 * Wicket panel whose default model holds a grid node address as a string, read back with
 * getNodeAddress and resolved to a node through GridMock.
 */
package com.welremex.quickbuild.plugin.measurement.core.web;

import com.google.common.base.Optional;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class AbstractNodePanel extends Panel {
	private static final long serialVersionUID = 1L;

	public AbstractNodePanel(String id, String nodeAddress) {
		this(id, Model.of(nodeAddress));
	}
	
	public AbstractNodePanel(String id, IModel<String> nodeAddress) {
		super(id, nodeAddress);
	}	
	
	public String getNodeAddress() {
		// The cast assumes the model object is a String; any other type throws ClassCastException.
		return (String) getDefaultModelObject();
	}

	public Optional<GridNode> getNode() {
    	return GridMock.getNode(getNodeAddress());
	}
}
