/*
 * A mutable pair of indices compared by value: two positions with the same column and row are
 * equal and hash alike, even though the setters can change them later.
 */
package com.welremex.quickbuild.web.page.dashboard;

import java.io.Serializable;

/**
 * Where a gadget sits in a dashboard: the column index and the row index within the column.
 */
public class GadgetPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private int columnIndex;
	
	private int rowIndex;
	
	public GadgetPosition(int columnIndex, int rowIndex) {
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GadgetPosition))
			return false;
		GadgetPosition otherPosition = (GadgetPosition) other;
		return columnIndex == otherPosition.columnIndex && rowIndex == otherPosition.rowIndex;
	}

	@Override
	public int hashCode() {
		// Column 2, row 3 hashes to 31 * 2 + 3 = 65; because a setter changes the hash, a position
		// held in a hash-based collection must not be mutated.
		return 31 * columnIndex + rowIndex;
	}

	@Override
	public String toString() {
		// Prints as column:row, for example 2:3.
		return columnIndex + ":" + rowIndex;
	}
	
}
