/*
 * Picks the candidate with the lowest used count in a single pass over the nodes, keeping the
 * earliest node when counts tie.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collection;

import org.apache.commons.lang.Validate;

@Editable(name="Prefer least used node", order=300)
public class PreferLeastUsedNode implements NodePreference {
	
	private static final long serialVersionUID = 1L;

	@Override
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		long minUsed = Long.MAX_VALUE;
		GridNode selected = null;
		
		for (GridNode node: nodes) {
			long used = node.getUsedCount();
			// Strict less-than keeps the first node on ties; e.g. counts 4, 1, 1 select the second
			// node.
			if (used < minUsed) {
				minUsed = used;
				selected = node;
			}
		}
		
		// Throws when nodes is empty, because selected is still null; it is also null if every
		// used count equals Long.MAX_VALUE.
		Validate.notNull(selected);
		
		return selected;
	}

}
