/*
 * Parses revision log text, fed one line at a time, into Changeset objects. consume splits the
 * stream into blocks at each separator line indented by a multiple of four spaces. parse turns
 * each finished block into a BzrChangeset holding revision number, id, committer, date, message
 * and file modifications. The separator's indentation gives the nesting depth of merged revisions,
 * and ignore and ignoredDepth carry state from block to block, so a revision matching excludeId is
 * dropped together with the revisions nested under it. getChanges must be called after the last
 * line to flush the final block, which no separator follows.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChangeLogConsumer extends AbstractChangeLogConsumer {
		
	/**
	 * Changesets parsed so far, in the order their blocks close; getChanges returns this same list
	 * object.
	 */
	private List<Changeset> changes = new ArrayList<Changeset>();
	
	/**
	 * Lines of the block being collected; its first element is the separator that opened it, which
	 * parse needs in order to measure the indentation.
	 */
	private List<String> changeBlock = new ArrayList<String>();
	
	private final String excludeId;
	
	public ChangeLogConsumer() {
		this(null);
	}
	
	public ChangeLogConsumer(String excludeId) {
		this(Log.LogLevel.DEBUG, excludeId);
	}
	
	/**
	 * excludeId is compared with both the revision number and the revision id; when it is null
	 * nothing is skipped, because equalsIgnoreCase(null) is false.
	 */
	public ChangeLogConsumer(Log.LogLevel level, String excludeId) {
		super(level, "UTF-8");
		this.excludeId = excludeId;
	}

	private Map<Integer, Changeset> previousChanges = new HashMap<Integer, Changeset>();
	
	@Override
	public void consume(String line) {
		super.consume(line);
		
		// Separators are matched after trimming, so the indented separators of nested revisions
		// also close the previous block, but only at an indent of 0, 4, 8 and so on.
		if (line.trim().equals(SEPARATOR)) {
			int pos = line.indexOf(SEPARATOR);
			int i = pos % 4;
			if (i == 0) {
				// On the very first separator the block is still empty, so parse returns null and
				// nothing is added.
				Changeset change = parse();
				// The fresh list is started before the separator is appended below, so the
				// separator becomes the first line of the next block.
				changeBlock = new ArrayList<String>();
				if (change != null) {
					changes.add(change);
					previousChanges.put(i, change);
				}
			}
		} 
		// Every line, separators included, goes into the current block.
		changeBlock.add(line);
	}

	@Override
	public List<Changeset> getChanges() {
		// Flushes the last block; a second call finds the block cleared, so its size is below two
		// and nothing is added twice.
		Changeset change = parse();
		if (change != null)
			changes.add(change);
		
		lines.clear();
		changeBlock.clear();
		
		return changes;
	}

	/**
	 * One more than the depth of the last excluded revision; blocks at this depth or deeper are
	 * skipped while ignore is true.
	 */
	private int ignoredDepth = 0;
	
	private boolean ignore = false;
	
	private Changeset parse() {
		// A block needs the separator plus at least one content line.
		if (changeBlock.size() < 2) {
			return null;
		}
		
		String line = changeBlock.get(0);
		
		int pos = line.indexOf(SEPARATOR);
		// Depth is the separator's indent in steps of four, e.g. indent 8 gives depth 2; the same
		// pos characters are cut from the front of every later line, so each line must be at least
		// that long.
		int depth = pos / 4;
		
		// skip merged revisions nested below an excluded revision
		if (ignore) {
			// Example: an excluded revision at depth 0 sets ignoredDepth to 1, blocks at depth 1
			// or 2 are then skipped, and the next depth-0 block clears the flag and is parsed
			// normally.
			if (depth >= ignoredDepth) {
				return null;
			} else {
				ignore = false;
				ignoredDepth = 0;
			}
		}
		
		LogStatus status = LogStatus.REVNO;
		StringBuffer msgBuffer = new StringBuffer();
		ModificationType modificationType = ModificationType.UNKNOWN;
		String previousId = null;
		
		BzrChangeset change = new BzrChangeset();
		// A forward-only state machine over LogStatus; a line that does not match what the current
		// state expects is passed over, so unrelated entries between fields do no harm.
		for (int i=1; i<changeBlock.size(); i++) {
			String each = changeBlock.get(i).substring(pos);
			switch (status) {
			case REVNO:
				Matcher revm = REVNO_ENTRY.matcher(each);
				if (revm.matches()) {
					// Example: 'revno: 12 [merge]' gives '12 [merge]', the '[' sits at 3, so revno
					// becomes '12'; with no bracket the whole trimmed value is used.
					line = each.substring("revno:".length()).trim();
					int pos2 = line.indexOf('[');
					String revno;
					if (pos2 > 0) {
						revno = line.substring(0, pos2).trim();
					} else {
						revno = line;
					}
					
					// Returning null drops this revision, and ignoredDepth makes the following
					// deeper blocks, its merged revisions, drop as well.
					if (revno.equalsIgnoreCase(excludeId)) {
						ignore = true;
						ignoredDepth = depth + 1;
						return null;
					}
					
					change.setRevno(revno);
					status = status.next();
				}
				break;
			case REVISION_ID:
				if (each.startsWith("revision-id:")) {
					String id = getValue(each);
					// The same exclusion as for the revision number, applied here to the id.
					if (id.equalsIgnoreCase(excludeId)) {
						ignore = true;
						ignoredDepth = depth + 1;
						return null;
					}
					
					change.setId(id);
					status = status.next();
				}
				break;
			case PARENT: case COMMITTER:
				// Only the first parent is kept as previousId, since later parent lines fail the
				// null check; a block without parent lines moves straight on at its committer
				// line.
				if (each.startsWith("parent:") && previousId == null) {
					previousId = getValue(each);
					status = LogStatus.COMMITTER;
				} else if (each.startsWith("committer:")) {
					// 'committer: Some Name <mail>' yields user 'Some Name'; without an
					// angle-bracketed part the user stays unset, but parsing still moves on to the
					// timestamp.
					Matcher m = AUTHOR_ENTRY.matcher(each);
					if (m.matches()) {
						change.setUser(m.group(1));
					}
					status = LogStatus.TIMESTAMP;
				}
				break;
			case TIMESTAMP:
				if (each.startsWith("timestamp:")) {
					String timestamp = getValue(each);
					// DATE_FMT expects an English weekday, yyyy-MM-dd HH:mm:ss and a zone offset;
					// any other form makes parseDateTime throw IllegalArgumentException out of
					// consume or getChanges.
					change.setDate(DATE_FMT.parseDateTime(timestamp).toDate());
					
					status = status.next();
				}
				break;
			// The comment is set when the first file-section header appears, or after the block
			// for a revision without file changes. Message lines are joined with "\n".
			case MESSAGE:
				Matcher mm = MODIFICATION_ENTRY.matcher(each);
				if (mm.matches()) {
					change.setComment(msgBuffer.toString());
					status = LogStatus.MODIFICATION;
					
					modificationType = ModificationType.fromString(mm.group(1));
				} else {
					// The 'message:' label itself is skipped; only lines indented two spaces past
					// the block indent are message text, with those two spaces removed, and other
					// lines such as blank ones are dropped.
					if (each.equals("message:")) {
						
					} else if (each.startsWith("  ")) {
						if (msgBuffer.length() != 0)
							msgBuffer.append("\n");
						msgBuffer.append(each.substring("  ".length()));
					}
				}
				break;
			case MODIFICATION:
				// Further section headers switch modificationType; file entries are the lines that
				// start with a space.
				Matcher m = MODIFICATION_ENTRY.matcher(each);
				if (m.matches()) {
					modificationType = ModificationType.fromString(m.group(1));
				} else if (each.startsWith(" ")) {
					// Text after the last space is cut off, so '  src/A.java  fileid' becomes
					// 'src/A.java'.
					int fileIdPos = each.lastIndexOf(" ");
					String fileLine = each;
					if (fileIdPos > 0) {
						fileLine = each.substring(0, fileIdPos).trim();
					} else {
						fileLine = fileLine.trim();
					}
					
					if (modificationType == ModificationType.RENAMED) {
						// A rename 'old/a.txt => new/a.txt' yields an ADD of the new path with
						// this revision's id, then a DELETE of the old path with the parent's id;
						// a trailing '/' marks a directory.
						String[] tokens = StringUtils.splitByWholeSeparator(fileLine, " => ");
						Modification mod = new Modification();
						mod.setAction(Modification.Action.ADD);
						mod.setEdition(change.getId());
						mod.setPreviousEdition(null);
						mod.setPath(tokens[1].trim());							
						if (mod.getPath().endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
						
						mod = new Modification();
						mod.setAction(Modification.Action.DELETE);
						mod.setEdition(null);
						mod.setPreviousEdition(previousId);
						mod.setPath(tokens[0].trim());
						if (mod.getPath().endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
					} else {
						Modification mod = new Modification();
						// UNKNOWN matches no case here, so such an entry is recorded with only its
						// path set.
						switch (modificationType) {
						case ADDED:
							mod.setAction(Modification.Action.ADD);
							mod.setEdition(change.getId());
							mod.setPreviousEdition(null);
							break;
						case REMOVED:
							mod.setAction(Modification.Action.DELETE);
							mod.setEdition(null);
							mod.setPreviousEdition(previousId);
							break;
						case MODIFIED:
							mod.setEdition(change.getId());
							mod.setPreviousEdition(previousId);							
							mod.setAction(Modification.Action.MODIFY);
							break;
						}
						mod.setPath(fileLine);
						if (fileLine.endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
					}
				}

				break;
			}
		}		
		// A block that stops before reaching MESSAGE leaves the comment unset.
		if (status == LogStatus.MESSAGE)
			change.setComment(msgBuffer.toString());
		
		return change;
	}
	
	/**
	 * Locale.US lets English weekday names parse whatever the default locale is.
	 */
	private static final DateTimeFormatter DATE_FMT = DateTimeFormat.forPattern("EEE yyyy-MM-dd HH:mm:ss Z").withLocale(Locale.US); 
	
	/**
	 * consume compares it with the trimmed line, and parse finds it with indexOf to measure the
	 * indentation.
	 */
	private static final String SEPARATOR = "------------------------------------------------------------";
	
	private enum LogStatus {
		REVNO, REVISION_ID, PARENT, COMMITTER, TIMESTAMP, MESSAGE, MODIFICATION, UNKNOWN;
		
		/**
		 * Advances in declaration order; it is only called from REVNO, REVISION_ID and TIMESTAMP,
		 * so it never runs past UNKNOWN.
		 */
		public LogStatus next() {
			return values()[ordinal() + 1];
		}
	}
	
	private static final Pattern AUTHOR_ENTRY = Pattern.compile("^committer: (.*) <(.*)>(.*)$");
	
	private static final Pattern REVNO_ENTRY = Pattern.compile("^revno: (.*)$");

	/**
	 * Matched against the line with the block indent removed, so a header counts only at the
	 * block's own indentation.
	 */
	private static final Pattern MODIFICATION_ENTRY = Pattern.compile("^(added|modified|removed|renamed):$");
	
	private enum ModificationType {
		ADDED, MODIFIED, REMOVED, RENAMED, UNKNOWN;
		
		/**
		 * Trims and upper-cases the header word, e.g. 'renamed' gives RENAMED; any other word
		 * gives UNKNOWN instead of an exception.
		 */
		public static ModificationType fromString(String str) {
			try {
				return ModificationType.valueOf(str.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
	}
	
	private Changeset parse(List<String> origin) {
		if (origin.isEmpty()) {
			return null;
		}
		
		String sep = origin.get(0);
		int pos = sep.indexOf(SEPARATOR);
		if (pos < 0)
			return null;
		
		Changeset change = null;
		
		LogStatus status = LogStatus.REVNO;
		StringBuffer msgBuffer = new StringBuffer();
		ModificationType modificationType = ModificationType.UNKNOWN;
		String previousId = null;
		for (int i=1; i<origin.size(); i++) {
			String each = origin.get(i).substring(pos);
			switch (status) {
			case REVNO:
				Matcher revm = REVNO_ENTRY.matcher(each);
				if (revm.matches()) {
					change = new Changeset();

					String line = each.substring("revno:".length()).trim();
					int pos2 = line.indexOf('[');
					if (pos2 > 0) {

					}
					status = status.next();
				}
				break;
			case REVISION_ID:
				if (each.startsWith("revision-id:")) {
					String id = getValue(each);
					change.setId(id);
					
					status = status.next();
				}
				break;
			case PARENT: case COMMITTER:
				if (each.startsWith("parent:") && previousId == null) {
					previousId = getValue(each);
					status = LogStatus.COMMITTER;
				} else if (each.startsWith("committer:")) {
					Matcher m = AUTHOR_ENTRY.matcher(each);
					if (m.matches()) {
						change.setUser(m.group(1));
					}
					status = LogStatus.TIMESTAMP;
				}
				break;
			case TIMESTAMP:
				if (each.startsWith("timestamp:")) {
					String timestamp = getValue(each);
					change.setDate(DATE_FMT.parseDateTime(timestamp).toDate());
					
					status = status.next();
				}
				break;
			case MESSAGE:
				Matcher mm = MODIFICATION_ENTRY.matcher(each);
				if (mm.matches()) {
					change.setComment(msgBuffer.toString());
					status = LogStatus.MODIFICATION;
					
					modificationType = ModificationType.fromString(mm.group(1));
				} else {
					if (each.equals("message:")) {
						
					} else if (each.startsWith("  ")) {
						if (msgBuffer.length() != 0)
							msgBuffer.append("\n");
						msgBuffer.append(each.substring("  ".length()));
					}
				}
				break;
			case MODIFICATION:
				Matcher m = MODIFICATION_ENTRY.matcher(each);
				if (m.matches()) {
					modificationType = ModificationType.fromString(m.group(1));
				} else if (each.startsWith(" ")) {
					int fileIdPos = each.lastIndexOf(" ");
					String fileLine = each;
					if (fileIdPos > 0) {
						fileLine = each.substring(0, fileIdPos).trim();
					} else {
						fileLine = fileLine.trim();
					}
					
					if (modificationType == ModificationType.RENAMED) {
						String[] tokens = StringUtils.splitByWholeSeparator(fileLine, " => ");
						Modification mod = new Modification();
						mod.setAction(Modification.Action.ADD);
						mod.setEdition(change.getId());
						mod.setPreviousEdition(null);
						mod.setPath(tokens[1].trim());							
						if (mod.getPath().endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
						
						mod = new Modification();
						mod.setAction(Modification.Action.DELETE);
						mod.setEdition(null);
						mod.setPreviousEdition(previousId);
						mod.setPath(tokens[0].trim());
						if (mod.getPath().endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
					} else {
						Modification mod = new Modification();
						switch (modificationType) {
						case ADDED:
							mod.setAction(Modification.Action.ADD);
							mod.setEdition(change.getId());
							mod.setPreviousEdition(null);
							break;
						case REMOVED:
							mod.setAction(Modification.Action.DELETE);
							mod.setEdition(null);
							mod.setPreviousEdition(previousId);
							break;
						case MODIFIED:
							mod.setEdition(change.getId());
							mod.setPreviousEdition(previousId);							
							mod.setAction(Modification.Action.MODIFY);
							break;
						}
						mod.setPath(fileLine);
						if (fileLine.endsWith("/"))
							mod.setPathType(Modification.PathType.DIR);
						change.getModifications().add(mod);
					}
				}

				break;
			}
		}
		
		if (pos > 0) {
			for (int i=0; i<pos/4; i++) {
				
			}
		}
		
		return change;
	}
	
	/**
	 * Returns the trimmed text after the first colon, e.g. 'revision-id: abc' gives 'abc'; without
	 * a colon indexOf is -1 and the whole line comes back trimmed.
	 */
	private static String getValue(String line) {
		int pos = line.indexOf(":");
		return line.substring(pos+1).trim();
	}
}
