/*
 * Holds the coverage figures for one block of source lines: its kind (method, statement or
 * branch), a hit count, separate true and false hit counts for branches, and a complexity for
 * methods. getExecuteCount picks which figure counts as hits for the block's kind, and toString
 * turns the figures into the readable description shown as a tooltip.
 */
package com.welremex.quickbuild.plugin.report.clover.line;

import com.welremex.quickbuild.web.page.source.Block;

public class CloverLine extends Block {

	private static final long serialVersionUID = 1L;

	public enum LineType {
		METHOD, STATEMENT, CONDITIONAL;
		
		/**
		 * Matches the short names "method", "stmt" and "cond" ignoring case, and throws for
		 * anything else; a null argument fails on the first comparison.
		 */
		public static LineType of(String val) {
			if (val.equalsIgnoreCase("method"))
				return METHOD;
			else if (val.equalsIgnoreCase("stmt"))
				return STATEMENT;
			else if (val.equalsIgnoreCase("cond"))
				return CONDITIONAL;
			
			throw new IllegalArgumentException("Unknown type "+val);
		}
	}
	
	private int count;
	
	private int falseCount;
	
	private int trueCount;
	
	private int complexity;
	
	private LineType lineType;

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the falseCount
	 */
	public int getFalseCount() {
		return falseCount;
	}

	/**
	 * @param falseCount
	 *            the falseCount to set
	 */
	public void setFalseCount(int falseCount) {
		this.falseCount = falseCount;
	}

	/**
	 * @return the trueCount
	 */
	public int getTrueCount() {
		return trueCount;
	}

	/**
	 * @param trueCount
	 *            the trueCount to set
	 */
	public void setTrueCount(int trueCount) {
		this.trueCount = trueCount;
	}

	/**
	 * @return the complexity
	 */
	public int getComplexity() {
		return complexity;
	}

	/**
	 * @param complexity
	 *            the complexity to set
	 */
	public void setComplexity(int complexity) {
		this.complexity = complexity;
	}

	/**
	 * @return the lineType
	 */
	public LineType getLineType() {
		return lineType;
	}

	/**
	 * @param lineType
	 *            the lineType to set
	 */
	public void setLineType(LineType lineType) {
		this.lineType = lineType;
	}

	public int getExecuteCount() {
		// For branches the hit count is the sum of both sides and count is ignored, e.g. true 3
		// and false 2 give 5; other kinds return count.
		if (lineType == LineType.CONDITIONAL)
			return trueCount + falseCount;
		else
			return count;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Branches are labelled "branch", others by the lowercased constant name such as
		// "statement"; a null lineType throws here.
		sb.append(lineType==LineType.CONDITIONAL? "branch": lineType.name().toLowerCase()).append(", ");
		if (lineType == LineType.METHOD)
			sb.append("complexity: ").append(complexity).append(", ");
		int executeCount = getExecuteCount();
		// Zero hits give text like "method, complexity: 4, not executed."
		if (executeCount == 0) {
			sb.append("not executed.");
		} else {
			sb.append("executed ").append(getExecuteCount()).append(" times");
			if (lineType == LineType.CONDITIONAL) {
				// A branch hit 3 times true and 2 false reads "branch, executed 5 times, true
				// branch executed 3 times."
				sb.append(", true branch executed ").append(trueCount).append(" times");
			}
			sb.append(".");
		}
		return sb.toString();
	}

}
