/*
 * Accepts a node whose os.name attribute, lowercased, starts with linux. A node without os.name is
 * read as empty text and rejected.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Linux node", order=120)
public class LinuxNodeFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Step step, GridNode node) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("linux");
	}

}
