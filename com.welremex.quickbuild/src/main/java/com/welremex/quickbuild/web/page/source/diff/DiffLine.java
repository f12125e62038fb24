package com.welremex.quickbuild.web.page.source.diff;

import java.io.Serializable;

/**
 * A line of a diff chunk: its zero-based line number in its own text, and its text.
 */
public class DiffLine implements Serializable {

	private static final long serialVersionUID = 1L;

	int lineNo;
	
	String text;
	
	public int getLineNo() {
		return lineNo;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return lineNo + ": " + text;
	}
	
}
