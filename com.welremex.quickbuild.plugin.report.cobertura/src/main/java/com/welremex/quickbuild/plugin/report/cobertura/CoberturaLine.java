/*
 * Holds one source block's Cobertura data, which is a hit count and branch counts, on top of the
 * line range, color and message it gets from Block. XStream serializes it under the alias
 * CoberturaLine.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.web.page.source.Block;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("CoberturaLine")
public class CoberturaLine extends Block {
	private static final long serialVersionUID = 1L;

	public int hits;
	public int branchesTotal;
	public int branchesDetected;
	
	public int getHits() {
		return hits;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public boolean isBranch() {
		// A line counts as a branch only when its total branch count is positive. The detected
		// count is not checked.
		return branchesTotal > 0;
	}
	
	public int getBranchesTotal() {
		return branchesTotal;
	}

	public void setBranchesTotal(int branchesTotal) {
		this.branchesTotal = branchesTotal;
	}

	public int getBranchesDetected() {
		return branchesDetected;
	}

	public void setBranchesDetected(int branchesDetected) {
		this.branchesDetected = branchesDetected;
	}
	
	public double getCoverage() {
		// Divides detected branches by total branches, so 3 of 4 gives 0.75. A zero total is
		// passed on to MathUtils.divide.
		return MathUtils.divide(branchesDetected, branchesTotal);
	}
}
