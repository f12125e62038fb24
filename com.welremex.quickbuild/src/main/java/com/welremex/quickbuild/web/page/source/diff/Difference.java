/*
 * Turns two arrays of lines into an ordered list of DiffBlocks. The arrays are joined with
 * newlines and diffed line by line through DiffMatchPatch. diff then walks the result and merges a
 * DELETE directly followed by an INSERT into one MODIFY block. The two counters persist across
 * calls, so a second diff call appends more blocks and keeps numbering where the first stopped.
 */
package com.welremex.quickbuild.web.page.source.diff;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.web.page.source.diff.DiffBlock.BlockType;
import com.welremex.quickbuild.web.page.source.diff.DiffMatchPatch.Operation;

import java.util.LinkedList;
import java.util.List;

public class Difference {
	private List<DiffBlock> blocks = Lists.newArrayList();

	/**
	 * Next zero-based line number on the original side, with rCounter below for the revised side;
	 * EQUAL lines advance both, DELETE lines only oCounter, INSERT lines only rCounter.
	 */
	private int oCounter = 0;
	private int rCounter = 0;

	public void diff(String[] origLines, String[] revisedLines) {
		String text1 = Joiner.on("\n").join(origLines);
		String text2 = Joiner.on("\n").join(revisedLines);

		DiffMatchPatch dmp = new DiffMatchPatch();
		// Each distinct line is mapped to one character, so diff_main compares whole lines;
		// diff_charsToLines then puts the line text back into the diffs.
		DiffMatchPatch.LinesToCharsResult tmp = dmp.diff_linesToChars(text1,
				text2);
		LinkedList<DiffMatchPatch.Diff> diffs = dmp.diff_main(tmp.chars1,
				tmp.chars2, false);
		dmp.diff_charsToLines(diffs, tmp.lineArray);

		DiffMatchPatch.Diff diff = diffs.poll();
		while (diff != null) {
			DiffBlock block = new DiffBlock();
			blocks.add(block);
			if (diff.operation == Operation.DELETE) {
				// look the following diff is from insert, if true, this should
				// be a modify
				DiffMatchPatch.Diff next = diffs.poll();
				// The INSERT is consumed here, so the loop polls a fresh diff. In the pure delete
				// branch the polled diff is carried over as the next one to handle instead of
				// being dropped.
				if (next != null && next.operation == Operation.INSERT) {
					processModify(diff, next, block);
					diff = diffs.poll();
				} else { // a pure delete
					block.type = BlockType.DELETE;
					processDiff(diff, block);
					diff = next;
				}
			} else if (diff.operation == Operation.EQUAL) {
				block.type = BlockType.EQUAL;
				processDiff(diff, block);
				diff = diffs.poll();
			} else if (diff.operation == Operation.INSERT) {
				block.type = BlockType.INSERT;
				processDiff(diff, block);
				diff = diffs.poll();
			}

		}
	}

	public List<DiffBlock> getBlocks() {
		return blocks;
	}

	/**
	 * processDiff picks the side from block.type. So the type is switched to DELETE to fill
	 * block.original and advance oCounter, then to INSERT to fill block.revised and advance
	 * rCounter, and only then set to MODIFY.
	 */
	void processModify(DiffMatchPatch.Diff del, DiffMatchPatch.Diff ins,
			DiffBlock block) {
		block.type = BlockType.DELETE;
		processDiff(del, block);
		block.type = BlockType.INSERT;
		processDiff(ins, block);
		block.type = BlockType.MODIFY;
	}

	void processDiff(DiffMatchPatch.Diff diff, DiffBlock block) {
		Iterable<String> iterable = getDiffLines(diff);
		int size = Iterables.size(iterable);
		if (size <= 0) {
			return;
		}
		DiffChunk original = new DiffChunk();
		DiffChunk revised = new DiffChunk();
		original.first = oCounter;
		original.length = size;
		revised.first = rCounter;
		revised.length = size;

		BlockType type = block.type;
		if (type == BlockType.EQUAL) {
			block.original = original;
			block.revised = revised;
		} else if (type == BlockType.DELETE) {
			block.original = original;
		} else if (type == BlockType.INSERT) {
			block.revised = revised;
		}

		for (String text : iterable) {

			if (type == BlockType.EQUAL || type == BlockType.DELETE) {
				DiffLine line = new DiffLine();
				line.lineNo = oCounter;
				line.text = text;
				original.addLine(line);
				oCounter++;
			}
			if (type == BlockType.EQUAL || type == BlockType.INSERT) {
				DiffLine line = new DiffLine();
				line.lineNo = rCounter;
				line.text = text;
				revised.addLine(line);
				rCounter++;
			}

		}
	}

	/**
	 * Drops one trailing newline before splitting, so a text "a\nb\n" gives ["a", "b"] rather than
	 * a third empty line.
	 */
	Iterable<String> getDiffLines(DiffMatchPatch.Diff diff) {
		Preconditions.checkNotNull(diff,
				"We should never get an null diff here, this must be a bug!");
		String text = diff.text;
		int pos = text.lastIndexOf("\n");
		if (pos + 1 == text.length()) // remove the last "\n" to avoid an extra
										// empty line output.
		{
			text = text.substring(0, pos);
		}

		return Splitter.on("\n").split(text);
	}
}
