/*
 * Coverage cell for branch points, reading the vbp and ubp counts and comparing against abp.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

public class BranchCoverageItem extends AbstractNCoverCoverageItem {

	private static final long serialVersionUID = 1L;

	public BranchCoverageItem(AbstractRenderer renderer) {
		super(renderer);
		setVisited("vbp");
		setUnvisited("ubp");
		setAverage("abp");
	}
}
