package com.welremex.quickbuild.web.page.source.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Consecutive lines of one side (original or revised) of a diff block, starting at zero-based 
 * line <tt>first</tt>.
 */
public class DiffChunk implements Serializable {

	private static final long serialVersionUID = 1L;

	int first;
	
	int length;
	
	private List<DiffLine> lines = new ArrayList<>();
	
	public int getFirst() {
		return first;
	}

	public int getLength() {
		return length;
	}

	public List<DiffLine> getLines() {
		return lines;
	}

	void addLine(DiffLine line) {
		lines.add(line);
	}
	
}
