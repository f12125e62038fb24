package com.welremex.quickbuild.web.page.source.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Line diff used by the source diff views. Texts are first turned into strings with one 
 * character per distinct line ({@link #diff_linesToChars(String, String)}), these strings are 
 * compared with the greedy shortest-edit-script algorithm of E. Myers ({@link #diff_main(String, 
 * String, boolean)}), and the result is turned back into lines ({@link #diff_charsToLines(
 * LinkedList, List)}). Within a changed region deletions always come before insertions, so a 
 * replaced run of lines reads as a DELETE followed by an INSERT.
 */
public class DiffMatchPatch {

	/**
	 * Above this many edits the search stops, and the rest of the changed region is reported as 
	 * deleted and inserted as a whole.
	 */
	private static final int MAX_EDITS = 2000;
	
	public enum Operation {
		DELETE, INSERT, EQUAL
	}
	
	/**
	 * One step of a diff: the operation and the text it applies to.
	 */
	public static class Diff {
		
		public Operation operation;
		
		public String text;
		
		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}

		@Override
		public String toString() {
			return operation + ":" + text;
		}
		
	}
	
	/**
	 * Result of {@link DiffMatchPatch#diff_linesToChars(String, String)}: both texts encoded one 
	 * character per line, and the lines indexed by their character.
	 */
	public static class LinesToCharsResult {
		
		public String chars1;
		
		public String chars2;
		
		public List<String> lineArray;
		
		LinesToCharsResult(String chars1, String chars2, List<String> lineArray) {
			this.chars1 = chars1;
			this.chars2 = chars2;
			this.lineArray = lineArray;
		}
		
	}
	
	/**
	 * Encodes each line of both texts (a line keeps its trailing "\n") as one character. Equal 
	 * lines get equal characters. Index 0 of the line array is unused, so no line is encoded 
	 * as character 0.
	 */
	public LinesToCharsResult diff_linesToChars(String text1, String text2) {
		List<String> lineArray = new ArrayList<>();
		Map<String, Integer> lineHash = new HashMap<>();
		lineArray.add("");
		String chars1 = encodeLines(text1, lineArray, lineHash);
		String chars2 = encodeLines(text2, lineArray, lineHash);
		return new LinesToCharsResult(chars1, chars2, lineArray);
	}
	
	private String encodeLines(String text, List<String> lineArray, Map<String, Integer> lineHash) {
		StringBuilder chars = new StringBuilder();
		int lineStart = 0;
		while (lineStart < text.length()) {
			int lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd == -1)
				lineEnd = text.length() - 1;
			String line = text.substring(lineStart, lineEnd + 1);
			Integer index = lineHash.get(line);
			if (index == null) {
				if (lineArray.size() == Character.MAX_VALUE)
					throw new IllegalStateException("Too many distinct lines to compare.");
				lineArray.add(line);
				index = lineArray.size() - 1;
				lineHash.put(line, index);
			}
			chars.append((char) index.intValue());
			lineStart = lineEnd + 1;
		}
		return chars.toString();
	}
	
	/**
	 * Turns the one-character-per-line texts of the diffs back into the lines.
	 */
	public void diff_charsToLines(LinkedList<Diff> diffs, List<String> lineArray) {
		for (Diff diff: diffs) {
			StringBuilder text = new StringBuilder();
			for (int i=0; i<diff.text.length(); i++)
				text.append(lineArray.get(diff.text.charAt(i)));
			diff.text = text.toString();
		}
	}
	
	/**
	 * Finds the differences between two texts, compared character by character. Adjacent steps 
	 * of the same operation are merged. The <tt>checklines</tt> flag is accepted for callers 
	 * that pass it; the comparison is the same either way.
	 */
	public LinkedList<Diff> diff_main(String text1, String text2, boolean checklines) {
		LinkedList<Diff> diffs = new LinkedList<>();
		
		int prefix = 0;
		int maxPrefix = Math.min(text1.length(), text2.length());
		while (prefix < maxPrefix && text1.charAt(prefix) == text2.charAt(prefix))
			prefix++;
		int suffix = 0;
		int maxSuffix = maxPrefix - prefix;
		while (suffix < maxSuffix 
				&& text1.charAt(text1.length()-1-suffix) == text2.charAt(text2.length()-1-suffix)) {
			suffix++;
		}
		
		add(diffs, Operation.EQUAL, text1.substring(0, prefix));
		String middle1 = text1.substring(prefix, text1.length()-suffix);
		String middle2 = text2.substring(prefix, text2.length()-suffix);
		for (Diff diff: compare(middle1, middle2))
			add(diffs, diff.operation, diff.text);
		add(diffs, Operation.EQUAL, text1.substring(text1.length()-suffix));
		
		return diffs;
	}
	
	private void add(LinkedList<Diff> diffs, Operation operation, String text) {
		if (text.length() == 0)
			return;
		Diff last = diffs.peekLast();
		if (last != null && last.operation == operation)
			last.text += text;
		else
			diffs.add(new Diff(operation, text));
	}
	
	/**
	 * Myers' greedy algorithm: for each number of edits d, v[k] holds the furthest x reached on 
	 * diagonal k = x - y. The v arrays of all steps are kept to trace the path back.
	 */
	private List<Diff> compare(String a, String b) {
		List<Diff> result = new ArrayList<>();
		int n = a.length();
		int m = b.length();
		if (n == 0 || m == 0) {
			if (n != 0)
				result.add(new Diff(Operation.DELETE, a));
			if (m != 0)
				result.add(new Diff(Operation.INSERT, b));
			return result;
		}
		
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		int found = -1;
		for (int d = 0; d <= max && d <= MAX_EDITS; d++) {
			// only diagonals -d..d are read when tracing back through this step
			int[] snapshot = new int[2 * d + 1];
			System.arraycopy(v, offset - d, snapshot, 0, 2 * d + 1);
			trace.add(snapshot);
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[offset+k-1] < v[offset+k+1]))
					x = v[offset+k+1];
				else
					x = v[offset+k-1] + 1;
				int y = x - k;
				while (x < n && y < m && a.charAt(x) == b.charAt(y)) {
					x++;
					y++;
				}
				v[offset+k] = x;
				if (x >= n && y >= m) {
					found = d;
					break;
				}
			}
			if (found != -1)
				break;
		}
		
		if (found == -1) {
			// too different: report the whole region as replaced
			result.add(new Diff(Operation.DELETE, a));
			result.add(new Diff(Operation.INSERT, b));
			return result;
		}
		
		// trace back from (n, m); steps are collected backwards
		LinkedList<Diff> steps = new LinkedList<>();
		int x = n;
		int y = m;
		for (int d = found; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || (k != d && previous[d+k-1] < previous[d+k+1]))
				previousK = k + 1;
			else
				previousK = k - 1;
			int previousX = previous[d+previousK];
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				steps.addFirst(new Diff(Operation.EQUAL, String.valueOf(a.charAt(x-1))));
				x--;
				y--;
			}
			if (x == previousX) 
				steps.addFirst(new Diff(Operation.INSERT, String.valueOf(b.charAt(y-1))));
			else 
				steps.addFirst(new Diff(Operation.DELETE, String.valueOf(a.charAt(x-1))));
			x = previousX;
			y = previousY;
		}
		while (x > 0 && y > 0) {
			steps.addFirst(new Diff(Operation.EQUAL, String.valueOf(a.charAt(x-1))));
			x--;
			y--;
		}
		
		// within each changed region, deletions go before insertions
		StringBuilder deleted = new StringBuilder();
		StringBuilder inserted = new StringBuilder();
		StringBuilder equal = new StringBuilder();
		for (Diff step: steps) {
			if (step.operation == Operation.EQUAL) {
				if (deleted.length() != 0 || inserted.length() != 0) {
					flush(result, deleted, inserted);
				}
				equal.append(step.text);
			} else {
				if (equal.length() != 0) {
					result.add(new Diff(Operation.EQUAL, equal.toString()));
					equal.setLength(0);
				}
				if (step.operation == Operation.DELETE)
					deleted.append(step.text);
				else
					inserted.append(step.text);
			}
		}
		if (equal.length() != 0)
			result.add(new Diff(Operation.EQUAL, equal.toString()));
		flush(result, deleted, inserted);
		return result;
	}
	
	private void flush(List<Diff> result, StringBuilder deleted, StringBuilder inserted) {
		if (deleted.length() != 0) {
			result.add(new Diff(Operation.DELETE, deleted.toString()));
			deleted.setLength(0);
		}
		if (inserted.length() != 0) {
			result.add(new Diff(Operation.INSERT, inserted.toString()));
			inserted.setLength(0);
		}
	}
	
}
