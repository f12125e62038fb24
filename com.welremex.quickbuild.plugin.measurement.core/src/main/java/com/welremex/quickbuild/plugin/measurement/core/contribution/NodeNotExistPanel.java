package com.welremex.quickbuild.plugin.measurement.core.contribution;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * This class is created to ensure the gadget rendering survives when the node 
 * specified in that gadget is not found. 
 */
public class NodeNotExistPanel extends Panel {

	/**
	 * Address shown to represent the node not found.
	 */
	final String nodeAddress;
	
	/**
	 * The given address is shown as is; the gadget passes "N/A".
	 */
	public NodeNotExistPanel(String id, String nodeAddress) {
		super(id);
		this.nodeAddress = nodeAddress;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// The id "node" must match the wicket:id in this panel's markup.
		add(new Label("node", nodeAddress));
	}

}
