package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;

import org.apache.wicket.model.LoadableDetachableModel;

// This model does not serialize the node object; the node is looked up again by address when needed.
@SuppressWarnings("serial")
public class GridNodeModel extends LoadableDetachableModel<GridNode> {
	private String nodeAddress;
	
	public GridNodeModel(String nodeAddress) {
		this.nodeAddress = nodeAddress;
	}
	
	@Override
	protected GridNode load() {
		// A node that is not in the grid comes back as null; loading then fails with an exception
		// rather than handing a null node to the panel.
		GridNode node = Quickbuild.getInstance(Grid.class).getNode(nodeAddress);
		if (node == null)
			throw new QuickbuildException("Node '" + nodeAddress + "' is not active.");
		return node;
	}
}
