/*
 * Parses plain-text TFS changeset history into Changesets. consume collects lines into a block
 * until it sees a line starting with five dashes, then parses that block and starts a new one.
 * getChanges parses whatever block is left at the end. Parsing works as a small stage machine:
 * each non-blank, non-indented line opens the next section in Stage order, and indented lines
 * belong to the section that is open.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.LongValidator;

public class ChangeLogConsumer extends AbstractChangeLogConsumer {

	protected static final String PATTERN_STR = ""
			+ "^[^:]*:[ \t]([0-9]*)\n"
			+ "[^:]*:[ \t](.*)\n"
			+ "[^:]*:[ \t](.*)\n"
			+ "[^:]*:((?:\n.*)*)\n"
			+ "\n[^\n :]*:(?=\n  )((?:\n[ \t]+.*)*)";

	/**
	 * Splits an indented item line into action text and server path, e.g. '  edit $/Proj/a.txt'
	 * gives 'edit' and '$/Proj/a.txt'.
	 */
	private static final String PATTERN_ITEM_STR = "  ([^$]+) (\\$/.*)";

	private static final Pattern ITEM_PATTERN = Pattern.compile(PATTERN_ITEM_STR);

	static private final String LOG_SEPARATOR = "-----";

	private List<Changeset> changes = new ArrayList<Changeset>();

	private List<String> block = new ArrayList<String>();

	static private final String ITEM_SEPARATOR = "  ";

	public ChangeLogConsumer() {
		super(Log.LogLevel.TRACE, null);
	}

	public ChangeLogConsumer(Log.LogLevel level) {
		super(level, null);
	}

	@Override
	public void consume(String line) {
		logLine(line);

		if (line.startsWith(LOG_SEPARATOR)) {
			Changeset change = parseChangeLog();
			if (change != null)
				changes.add(change);

			block = new ArrayList<String>();
		} else {
			block.add(line);
		}
	}

	private enum Stage {
		Start, Changeset, User, Date, Comment, Items, Notes;

		/**
		 * Notes has no successor, but parseChangeLog stops as soon as it reaches Notes, so next is
		 * never called on it.
		 */
		public Stage next() {
			Stage[] values = values();
			return values[this.ordinal() + 1];
		}
	}

	/**
	 * Returns the trimmed text after the first colon, e.g. 'User: builder ' gives 'builder'.
	 * Returns null when the line has no colon.
	 */
	private String getItemValue(String line) {
		int pos = line.indexOf(':');
		if (pos < 0)
			return null;
		return line.substring(pos + 1).trim();
	}

	private static final Pattern CHANGESET_PATTERN = Pattern.compile("^[^:]*:[ \t]([0-9]*)", Pattern.UNICODE_CASE);

	private Changeset parseChangeLog() {
		if (block.isEmpty())
			return null;

		/*
		 * 先检查是否有效change log
		 */
		String line = block.get(0);
		// A block whose first line is not a 'label: digits' header, such as text before the first
		// separator, yields no changeset.
		Matcher m = CHANGESET_PATTERN.matcher(line);
		if (!m.find())
			return null;

		Stage stage = Stage.Start;
		Changeset change = new Changeset();
		Long revision = 0L;
		StringBuffer commentBuffer = new StringBuffer();

		for (String each : block) {
			// Indented lines are tested first so they never advance the stage, and indented blank
			// lines are kept for the comment.
			boolean isItem = each.startsWith(ITEM_SEPARATOR);
			if (!isItem) {
				/*
				 * 空白行来分隔章节 Ignore blank lines for categories
				 */
				if (StringUtils.isBlank(each))
					continue;

				stage = stage.next();
			}

			switch (stage) {

			case Start:
				// Reached only when the block's first line is indented, because any other line
				// moves the stage past Start before the switch.
				throw new IllegalArgumentException();

			case Changeset:
				String id = getItemValue(each);
				try {
					// validate returns null for text that is not a number, and that null is turned
					// into the same parse error as a malformed value.
					revision = LongValidator.getInstance().validate(id);
					if (revision == null)
						throw new NumberFormatException(id);
					change.setId(revision.toString());
				} catch (NumberFormatException e) {
					throw new ScmException("Parse error. Unable to parse changeset line. Changeset [\n" + StringUtils.join(block, "\n")
							+ "\n].", e);
				}
				break;

			case User:
				change.setUser(getItemValue(each));
				break;

			case Date:
				try {
					change.setDate(DateUtils.parseDate(getItemValue(each)));
				} catch (ParseException e) {
					throw new ScmException("Parse error. Unable to parse date line. Changeset [\n" + StringUtils.join(block, "\n")
							+ "\n].", e);
				}
				break;

			case Comment:
				if (isItem) {
					// Drops the two-space indent, so '  Fix build' adds 'Fix build' plus a
					// newline; the final trim removes the last newline.
					if (each.length() > 2) // '  ' size
						commentBuffer.append(each.substring(2)).append("\n");
					else
						commentBuffer.append(each).append("\n");
				}
				break;

			case Items:
				if (isItem) {
					Matcher itemMatcher = ITEM_PATTERN.matcher(each);
					if (itemMatcher.find()) {
						Modification modification = new Modification();
						
						/*
						 * 检查是否按照TF路径规范
						 */
						String file = itemMatcher.group(2).trim();
						if (!file.startsWith("$/"))
							throw new ScmException("Parse error. " +
									"Mistakenly identified '" + file + "' as an item, but it does not appear to be a valid TFS path. " +
									"Changeset [\n" + StringUtils.join(block, "\n")+ "\n].");
						modification.setPath(itemMatcher.group(2).trim());
						
						modification.setEdition(change.getId());
						// The previous edition is the changeset number minus one, e.g. 42 gives
						// '41'.
						modification.setPreviousEdition(String.valueOf(revision - 1));
						
						String actionString = itemMatcher.group(1);
						if (StringUtils.isEmpty(actionString))
							throw new ScmException("Parse error. Can't identify the action for an item. Changeset [\n"
									+ StringUtils.join(block, "\n") + "\n].");
						// Action text that ActionMul does not know raises ScmException, which
						// aborts the whole parse.
						modification.setAction(ActionMul.getInstance().getAction(actionString));

						change.getModifications().add(modification);
					}
				}
				break;

			case Notes:
				// do nothing
				break;
			}

			if (stage == Stage.Notes)
				break;
		}
		change.setComment(commentBuffer.toString().trim());

		// A changeset with no items is still returned; only a warning is logged.
		if (change.getModifications().isEmpty())
			getLogger().warn("No modification found in this changeset! "
					+ "This may caused by a failed parsing. Changeset [\n" + StringUtils.join(block, "\n")
					+ "\n].");

		return change;
	}

	@Override
	public List<Changeset> getChanges() {
		// Parses the block left after the last separator line that consume saw.
		Changeset change = parseChangeLog();
		if (change != null)
			changes.add(change);

		return changes;
	}
}
