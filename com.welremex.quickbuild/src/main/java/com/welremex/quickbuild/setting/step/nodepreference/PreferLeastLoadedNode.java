/*
 * Picks the candidate with the lowest predicted load in a single pass over the nodes, keeping the
 * earliest node when loads tie.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collection;

import org.apache.commons.lang.Validate;

@Editable(name="Prefer least loaded node", order=100)
public class PreferLeastLoadedNode implements NodePreference {
	
	private static final long serialVersionUID = 1L;

	@Override
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		long minLoad = Long.MAX_VALUE;
		GridNode selected = null;
		
		for (GridNode node: nodes) {
			long load = node.predictLoad();
			// Strict less-than keeps the first node on ties; e.g. loads 5, 3, 3 select the second
			// node.
			if (load < minLoad) {
				minLoad = load;
				selected = node;
			}
		}
		
		// Throws when nodes is empty, because selected is still null; it is also null if every
		// predicted load equals Long.MAX_VALUE.
		Validate.notNull(selected);
		
		return selected;
	}

}
