package com.welremex.quickbuild.web.page.source;

import java.io.Serializable;

/**
 * A marked range of lines in the source view: lines startLine to endLine (inclusive), shown 
 * with a background color and a message. Blocks sort by their start line.
 */
public class Block implements Serializable, Comparable<Block> {

	private static final long serialVersionUID = 1L;

	private int startLine;
	
	private int endLine;
	
	private String color;
	
	private String message;
	
	public Block() {
	}
	
	public Block(int startLine, int endLine, String color, String message) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.color = color;
		this.message = message;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int compareTo(Block other) {
		if (startLine != other.startLine)
			return startLine < other.startLine ? -1 : 1;
		else if (endLine != other.endLine)
			return endLine < other.endLine ? -1 : 1;
		else
			return 0;
	}

	@Override
	public String toString() {
		return startLine + "-" + endLine + (message != null ? ": " + message : "");
	}
	
}
