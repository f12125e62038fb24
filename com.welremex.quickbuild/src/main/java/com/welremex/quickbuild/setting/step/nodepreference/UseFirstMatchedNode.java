/*
 * Returns the node that the collection's iterator yields first, so the choice follows the
 * collection's iteration order.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collection;

@Editable(name="Use first matched node", order=600)
public class UseFirstMatchedNode implements NodePreference {

	private static final long serialVersionUID = 1L;

	@Override
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		// Throws NoSuchElementException when nodes is empty.
		return nodes.iterator().next();
	}

}
