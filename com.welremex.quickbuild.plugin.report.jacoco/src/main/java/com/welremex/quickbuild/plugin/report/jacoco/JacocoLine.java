/*
 * A source block that carries JaCoCo counters for its lines: total and covered counts for
 * instructions and for branches. It derives the two coverage ratios from those counts and renders
 * them as a one-line summary. JacocoLineType fills the setters when it parses stored text and
 * reads them back when it writes.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.web.page.source.Block;

public class JacocoLine extends Block {

	private static final long serialVersionUID = 1L;

	private int instructionsTotal;

	private int instructionsCovered;

	private int branchesTotal;

	private int branchesCovered;

	public int getInstructionsTotal() {
		return instructionsTotal;
	}

	public void setInstructionsTotal(int instructionsTotal) {
		this.instructionsTotal = instructionsTotal;
	}

	public int getInstructionsCovered() {
		return instructionsCovered;
	}

	public void setInstructionsCovered(int instructionsCovered) {
		this.instructionsCovered = instructionsCovered;
	}

	public int getBranchesTotal() {
		return branchesTotal;
	}

	public void setBranchesTotal(int branchesTotal) {
		this.branchesTotal = branchesTotal;
	}

	public int getBranchesCovered() {
		return branchesCovered;
	}

	public void setBranchesCovered(int branchesCovered) {
		this.branchesCovered = branchesCovered;
	}

	/**
	 * Covered instructions over total instructions; 3 covered of 4 gives 0.75. The division itself
	 * is left to MathUtils.divide.
	 */
	public double getInstructionCoverage() {
		return MathUtils.divide(instructionsCovered, instructionsTotal);
	}

	/**
	 * Same calculation for branches; 1 covered of 2 gives 0.5.
	 */
	public double getBranchCoverage() {
		return MathUtils.divide(branchesCovered, branchesTotal);
	}

	@Override
	public String toString() {
		// Produces text such as "Line Coverage: <pct> (3/4), Branch Coverage: <pct> (1/2)", with
		// percent formatting left to DataTypes.PERCENT.
		StringBuilder builder = new StringBuilder();
		builder.append("Line Coverage: ")
				.append(DataTypes.PERCENT.asString(getInstructionCoverage()))
				.append(" (")
				.append(instructionsCovered)
				.append("/")
				.append(instructionsTotal)
				.append(")")
				.append(", Branch Coverage: ")
				.append(DataTypes.PERCENT.asString(getBranchCoverage()))
				.append(" (")
				.append(branchesCovered)
				.append("/")
				.append(branchesTotal)
				.append(")");
		return builder.toString();
	}
}
