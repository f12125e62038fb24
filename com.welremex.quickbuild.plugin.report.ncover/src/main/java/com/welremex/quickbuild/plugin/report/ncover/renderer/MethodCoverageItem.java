/*
 * Coverage cell for methods, reading the vm and um counts and comparing against afp.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

public class MethodCoverageItem extends AbstractNCoverCoverageItem {

	private static final long serialVersionUID = 1L;

	public MethodCoverageItem(AbstractRenderer renderer) {
		super(renderer);
		setVisited("vm");
		setUnvisited("um");
		setAverage("afp");
	}
}
