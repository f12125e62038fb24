/*
 * Builds two parallel lists of LineInfo, one per column of a side-by-side diff; index i in
 * originals and in reviseds describes the same display row. The line arrays are joined with
 * SEPARATOR and diffed line by line with DiffMatchPatch. generateLineInfos walks the diffs and
 * hands each run to processDiff, or a DELETE directly followed by an INSERT to processModify. Both
 * methods add one entry to each list per row, which keeps the lists the same length. oCounter and
 * rCounter number real lines on each side, and -1 marks a side with no line in that row.
 */
package com.welremex.quickbuild.web.page.source.diff;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.web.page.source.diff.DiffMatchPatch.Operation;

import java.util.LinkedList;
import java.util.List;

public class SourceDifference {
	private final String text1;
	private final String text2;

	static public final String SEPARATOR = "\n";

	/**
	 * MINSERT and MDELETE mark the two halves of a modification. getActionSymbol gives "+" for
	 * both insert kinds, "-" for both delete kinds and "" for EQUAL.
	 */
	public static enum DiffStatus {
		EQUAL, INSERT, DELETE, MINSERT, // inserted side of a modification
		MDELETE
		// deleted side of a modification
	}

	/**
	 * original and revised are zero-based line numbers in each text, or -1 where that side has no
	 * line; text stays null on a cell whose side has no line.
	 */
	public static class LineInfo {
		public int original;
		public int revised;
		public DiffStatus status;
		public boolean first;
		public boolean last;
		public String text;

		LineInfo() {
		}

		/**
		 * Used by processModify to share the first and last flags between the two cells of a row
		 * before each cell gets its own status and text.
		 */
		LineInfo(LineInfo another) {
			this.original = another.original;
			this.revised = another.revised;
			this.status = another.status;
			this.first = another.first;
			this.last = another.last;
			this.text = another.text;
		}

		public int getOriginal() {
			return original;
		}

		public int getRevised() {
			return revised;
		}

		public String getStatus() {
			return status.name();
		}

		public boolean isFirst() {
			return first;
		}

		public boolean isLast() {
			return last;
		}

		public String getText() {
			return text;
		}

		public String getActionSymbol() {
			if (status == DiffStatus.INSERT || status == DiffStatus.MINSERT) {
				return "+";
			} else if (status == DiffStatus.DELETE
					|| status == DiffStatus.MDELETE) {
				return "-";
			} else {
				return "";
			}
		}
	}

	List<LineInfo> originals = Lists.newArrayList();
	List<LineInfo> reviseds = Lists.newArrayList();

	/**
	 * Next line number on each side; EQUAL rows advance both, INSERT rows only rCounter and DELETE
	 * rows only oCounter.
	 */
	int oCounter = 0;
	int rCounter = 0;

	public SourceDifference(String[] oldLines, String[] curLines) {
		this.text1 = Joiner.on(SEPARATOR).join(oldLines);
		this.text2 = Joiner.on(SEPARATOR).join(curLines);
	}

	void generateLineInfos() {
		DiffMatchPatch dmp = new DiffMatchPatch();
		DiffMatchPatch.LinesToCharsResult tmp = dmp.diff_linesToChars(text1,
				text2);
		LinkedList<DiffMatchPatch.Diff> diffs = dmp.diff_main(tmp.chars1,
				tmp.chars2, false);
		dmp.diff_charsToLines(diffs, tmp.lineArray);

		DiffMatchPatch.Diff diff = diffs.poll();
		while (diff != null) {
			if (diff.operation == Operation.EQUAL) {
				processDiff(diff, DiffStatus.EQUAL);
				diff = diffs.poll();
			} else if (diff.operation == Operation.DELETE) {
				// look the following diff is from insert, if true, this should
				// be a modify
				DiffMatchPatch.Diff next = diffs.poll();
				if (next != null && next.operation == Operation.INSERT) {
					processModify(diff, next);
					diff = diffs.poll();
				} else { // a pure delete
					processDiff(diff, DiffStatus.DELETE);
					diff = next;
				}
			} else {
				processDiff(diff, DiffStatus.INSERT);
				diff = diffs.poll();
			}

		}
	}

	/**
	 * Both cells of a row get the same numbers, status and flags, but text goes only on the side
	 * that has the line. Example: a 2-line DELETE at oCounter 6 adds rows (6, -1) and (7, -1), and
	 * their right cells have null text.
	 */
	void processDiff(DiffMatchPatch.Diff diff, DiffStatus status) {
		String[] diffLines = getDiffLines(diff);
		int size = diffLines.length;
		for (int i = 0; i < size; i++) {
			boolean first = (i == 0);
			boolean last = (i + 1 == size);
			LineInfo orig = new LineInfo();
			LineInfo revi = new LineInfo();
			orig.first = first;
			orig.last = last;
			orig.status = status;
			revi.first = first;
			revi.last = last;
			revi.status = status;

			if (status == DiffStatus.EQUAL) {
				orig.original = oCounter;
				orig.revised = rCounter;
				revi.original = oCounter;
				revi.revised = rCounter;

				orig.text = diffLines[i];
				revi.text = diffLines[i];

				oCounter++;
				rCounter++;

			} else if (status == DiffStatus.INSERT) {

				orig.original = -1;
				orig.revised = rCounter;
				revi.original = -1;
				revi.revised = rCounter;

				revi.text = diffLines[i];
				rCounter++;
			} else if (status == DiffStatus.DELETE) {
				orig.original = oCounter;
				orig.revised = -1;
				orig.text = diffLines[i];
				revi.original = oCounter;
				revi.revised = -1;

				oCounter++;
			}

			originals.add(orig);
			reviseds.add(revi);
		}
	}

	void processModify(DiffMatchPatch.Diff del, DiffMatchPatch.Diff ins) {
		String[] dlines = getDiffLines(del);
		String[] ilines = getDiffLines(ins);

		// Deleted and inserted lines are paired row by row over the longer run. Example: 3 deleted
		// lines and 1 inserted line at counters 2 and 5 give rows (2, 5), (3, -1) and (4, -1), and
		// the counters end at 5 and 6.
		int size = Math.max(dlines.length, ilines.length);

		for (int i = 0; i < size; ++i) {
			boolean first = (i == 0);
			boolean last = (i + 1 == size);
			LineInfo orig = new LineInfo();
			orig.first = first;
			orig.last = last;

			LineInfo revi = new LineInfo(orig);
			if (i < dlines.length && i < ilines.length) {
				orig.original = oCounter;
				orig.revised = rCounter;
				orig.text = dlines[i];
				orig.status = DiffStatus.MDELETE;

				revi.original = oCounter;
				revi.revised = rCounter;
				revi.text = ilines[i];
				revi.status = DiffStatus.MINSERT;

				oCounter++;
				rCounter++;
			} else if (i < dlines.length) {
				orig.original = oCounter;
				orig.revised = -1;
				orig.text = dlines[i];
				orig.status = DiffStatus.MDELETE;

				revi.original = oCounter;
				revi.revised = -1;
				revi.status = DiffStatus.MINSERT;
				oCounter++;
			} else {
				orig.original = -1;
				orig.revised = rCounter;
				orig.status = DiffStatus.MDELETE;

				revi.original = -1;
				revi.revised = rCounter;
				revi.status = DiffStatus.MINSERT;
				revi.text = ilines[i];
				rCounter++;
			}

			originals.add(orig);
			reviseds.add(revi);
		}
	}

	/**
	 * Strips one trailing newline before splitting, so "x\ny\n" yields two lines, not three.
	 */
	static String[] getDiffLines(DiffMatchPatch.Diff diff) {
		Preconditions.checkNotNull(diff,
				"We should not get an null diff, this must be a bug!");
		String text = diff.text;
		int pos = text.lastIndexOf("\n");
		if (pos + 1 == text.length()) // remove the last "\n" to avoid an extra
										// empty line output.
		{
			text = text.substring(0, pos);
		}

		Iterable<String> it = Splitter.on("\n").split(text);
		return Iterables.toArray(it, String.class);
	}
}
