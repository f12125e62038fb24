/*
 * Builds one flat list of LineInfo rows for a single-column diff of two texts; line arrays are
 * first joined with newlines. generateLineInfos runs a line-by-line DiffMatchPatch diff and walks
 * it, appending rows to lines while oCounter and rCounter number the lines of each side. A DELETE
 * directly followed by an INSERT becomes all its MDELETE rows, then all its MINSERT rows. On
 * insert, delete and modification rows the side without a line holds -1.
 */
package com.welremex.quickbuild.web.page.source.diff;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.web.page.source.diff.DiffMatchPatch.Operation;
import com.welremex.quickbuild.web.page.source.diff.SourceDifference.DiffStatus;
import com.welremex.quickbuild.web.page.source.diff.SourceDifference.LineInfo;

import java.util.LinkedList;
import java.util.List;

public class DifferenceBySingleColumn {
	private final String text1;
	private final String text2;

	public DifferenceBySingleColumn(String txt1, String txt2) {
		this.text1 = txt1;
		this.text2 = txt2;
	}

	public DifferenceBySingleColumn(String[] oldLines, String[] newLines) {
		this(Joiner.on("\n").join(oldLines), Joiner.on("\n").join(newLines));
	}

	private int oCounter = 0;
	private int rCounter = 0;
	/**
	 * Filled only by generateLineInfos, so it stays empty until that runs, and each call appends
	 * more rows.
	 */
	public List<SourceDifference.LineInfo> lines = Lists
			.newArrayList();

	public void generateLineInfos() {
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
				// The INSERT is taken as the second half of a modification and not handled again.
				// Otherwise the polled diff, possibly null, becomes the current one.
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
	 * Marks the first and last row of the run, so a one-line run gets both flags. Example: a
	 * 2-line INSERT with rCounter 4 yields rows with revised 4 and 5 and original -1 on both.
	 */
	void processDiff(DiffMatchPatch.Diff diff, DiffStatus status) {
		String[] lines = getDiffLines(diff);
		int size = lines.length;
		for (int i = 0; i < size; i++) {
			LineInfo line = new LineInfo();
			line.first = (i == 0);
			line.last = (i + 1 == size);
			line.status = status;
			line.text = lines[i];
			if (status == DiffStatus.EQUAL) {
				line.original = oCounter;
				line.revised = rCounter;
				oCounter++;
				rCounter++;
			} else if (status == DiffStatus.INSERT) {
				line.original = -1;
				line.revised = rCounter;
				rCounter++;
			} else if (status == DiffStatus.DELETE) {
				line.original = oCounter;
				line.revised = -1;
				oCounter++;
			}
			this.lines.add(line);
		}
	}

	/**
	 * first is set only on the first MDELETE row and last only on the final MINSERT row, so the
	 * whole change forms one group bounded by those flags. Example: 2 deleted lines and 1 inserted
	 * line at counters 3 and 3 give rows (3, -1), (4, -1) and (-1, 3).
	 */
	void processModify(DiffMatchPatch.Diff del, DiffMatchPatch.Diff ins) {
		String[] dlines = getDiffLines(del);
		String[] ilines = getDiffLines(ins);
		for (int i = 0; i < dlines.length; i++) {
			LineInfo line = new LineInfo();
			line.original = oCounter;
			line.revised = -1;
			line.first = (i == 0);
			line.status = DiffStatus.MDELETE;
			line.text = dlines[i];
			lines.add(line);
			oCounter++;
		}
		for (int i = 0; i < ilines.length; i++) {
			LineInfo line = new LineInfo();
			line.original = -1;
			line.revised = rCounter;
			line.last = (i + 1 == ilines.length);
			line.status = DiffStatus.MINSERT;
			line.text = ilines[i];
			lines.add(line);
			rCounter++;
		}
	}

	static String SEPARATOR = "<br />\n";

	/**
	 * Strips one trailing newline so a diff text ending in a newline yields no extra empty line.
	 */
	String[] getDiffLines(DiffMatchPatch.Diff diff) {
		Preconditions.checkNotNull(diff,
				"We should never get an null diff here, this must be a bug!");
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
