package com.welremex.quickbuild.event;

import java.io.Serializable;
import java.util.List;

import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.Alert;

/**
 * Alerts raised on a node, published to the notifiers.
 */
public class NodeAlertEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Alert> alerts;
	
	private final String nodeAddress;
	
	/**
	 * Alerts raised on this node.
	 */
	public NodeAlertEvent(List<Alert> alerts) {
		this(alerts, Grid.instance.getLocalNode().getAddress());
	}
	
	public NodeAlertEvent(List<Alert> alerts, String nodeAddress) {
		this.alerts = alerts;
		this.nodeAddress = nodeAddress;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	/**
	 * Address of the node raising the alerts, in form of host:port.
	 */
	public String getNodeAddress() {
		return nodeAddress;
	}

	@Override
	public String toString() {
		return "node: " + nodeAddress + ", alerts: " + alerts.size();
	}
	
}
