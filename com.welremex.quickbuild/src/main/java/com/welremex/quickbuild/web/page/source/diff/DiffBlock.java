/*
 * Holds one run of a line diff: its kind plus the chunk of lines on the original and on the
 * revised side. Difference leaves the original null for INSERT and the revised null for DELETE.
 */
package com.welremex.quickbuild.web.page.source.diff;

public class DiffBlock{

	public enum BlockType {
		EQUAL, INSERT, DELETE, MODIFY
	}
	
	protected DiffChunk original;
	protected DiffChunk revised;
	protected BlockType type;
	
	public DiffChunk getOriginal() {
		return original;
	}
	public void setOriginal(DiffChunk original) {
		this.original = original;
	}
	public DiffChunk getRevised() {
		return revised;
	}
	public void setRevised(DiffChunk revised) {
		this.revised = revised;
	}
	public BlockType getType() {
		return type;
	}
	public void setType(BlockType type) {
		this.type = type;
	}
}
