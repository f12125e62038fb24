/*
 * Coverage cell for symbols, reading the vsp and usp counts and comparing against acp.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

public class SymbolCoverageItem extends AbstractNCoverCoverageItem {

	private static final long serialVersionUID = 1L;

	public SymbolCoverageItem(AbstractRenderer renderer) {
		super(renderer);
		setVisited("vsp");
		setUnvisited("usp");
		setAverage("acp");
	}
}
