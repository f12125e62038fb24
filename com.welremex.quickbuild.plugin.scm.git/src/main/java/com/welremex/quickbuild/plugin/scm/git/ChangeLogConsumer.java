/*
 * Parses the raw log output of git (log with name-status and raw format) line by line into a list
 * of changesets. Each line is classified by its prefix, and the result drives a small state
 * machine: a commit line opens a new changeset, later lines fill in its parent, user, date,
 * message and changed paths, and each completed changeset stays in the list. The commit line must
 * come before the lines that describe it, because every other case writes into the current
 * changeset. The schema chosen at construction decides whether the author or the committer line
 * supplies the user and date.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ChangeLogConsumer extends LineConsumer {
	enum LogStatus {
		COMMIT,
		TREE,
		PARENT,
		AUTHOR,
		COMMITTER,
		MESSAGE,
		MODIFICATION,
		UNKNOWN
	}
	/**
	 * The fixed prefixes are tested before the modification pattern, so a message line indented by
	 * four spaces is never taken for a file entry even if its text looks like one.
	 */
	static LogStatus getStatus(String line) {
		if (line.startsWith("commit ")) {
			return LogStatus.COMMIT;
		}
		if (line.startsWith("tree ")) {
			return LogStatus.TREE;
		}
		if (line.startsWith("parent ")) {
			return LogStatus.PARENT;
		}
		if (line.startsWith("author ")) {
			return LogStatus.AUTHOR;
		}
		if (line.startsWith("committer ")) {
			return LogStatus.COMMITTER;
		}
		if (line.startsWith("    ")) {
			return LogStatus.MESSAGE;
		}
		Matcher m = MODIFICATION_ENTRY.matcher(line);
		if (m.matches() && m.groupCount()>=2) {
			return LogStatus.MODIFICATION;
		}
		return LogStatus.UNKNOWN;
	}
	private static final Pattern AUTHOR_ENTRY = Pattern.compile("^author (.*) <(.*)> (.*) (.*)$");
	private static final Pattern COMMITTER_ENTRY = Pattern.compile("^committer (.*) <(.*)> (.*) (.*)$");
	/**
	 * Matches a status letter, an optional similarity score and a tab. For example
	 * "R100\told.txt\tnew.txt" gives group 1 "R" and group 2 "old.txt\tnew.txt".
	 */
	private static final Pattern MODIFICATION_ENTRY = Pattern.compile("^([ACDMRTUX])[0-9]*\\t(.*)$");
	
	private List<Changeset> changes = new ArrayList<>();
	private Changeset current;
	/**
	 * Holds the parent of the current commit and is recorded as the previous edition of each
	 * modification that follows.
	 */
	private String parentId;
	private PersonIdent author;
	private PersonIdent committer;
	
	private final UserSchema schema ;
	
	public ChangeLogConsumer(UserSchema schema){ 
		super("UTF-8");
		this.schema=schema;
	}
	
	/**
	 * Factory hooks that let a subclass supply its own changeset and modification types.
	 */
	protected Changeset createChangeset() {
		return new Changeset();
	}
	protected Modification createModification() {
		return new Modification();
	}
	
	@Override
	public void consume(String line) {
		LogStatus status = getStatus(line);;
		switch(status) {
		case COMMIT:
			current = createChangeset();
			current.setId(StringUtils.split(line)[1]);
			changes.add(current);
			// A root commit has no parent line.
			parentId = null;
			break;
		case PARENT:
			parentId = StringUtils.split(line)[1];
			break;
		case COMMITTER:
			// When the schema uses the author, the committer line is skipped, so exactly one of
			// the two lines sets the user and date.
			if(!UserSchema.useAuthor(schema)){
				Matcher cm = COMMITTER_ENTRY.matcher(line);
				if (cm.matches() && cm.groupCount()>=4) {
					committer = new PersonIdent(
							cm.group(1), 
							cm.group(2), 
							cm.group(3), 
							cm.group(4));
					
					if(schema==UserSchema.CommitterName)
						current.setUser(committer.getName());
					else if(schema==UserSchema.CommitterEmail)
						current.setUser(committer.getEmailAddress());
					else
						current.setUser(committer.getFullCommitterName());
					current.setDate(committer.getWhen());
				}
			}
			
			break;
		case AUTHOR:
			if(UserSchema.useAuthor(schema)){
				Matcher am = AUTHOR_ENTRY.matcher(line);
				if (am.matches() && am.groupCount()>=4) {
					author = new PersonIdent(
							am.group(1), 
							am.group(2), 
							am.group(3), 
							am.group(4));
					
					if(schema==UserSchema.AuthorName)
						current.setUser(author.getName());
					else if(schema==UserSchema.AuthorEmail)
						current.setUser(author.getEmailAddress());
					else
						current.setUser(author.getFullCommitterName());
					current.setDate(author.getWhen());
				}
			}
			break;
		case MESSAGE:
			// Strips the four-space indent. Several message lines are joined with newlines into
			// one comment.
			String msg = line.substring(4);
			String comment = current.getComment();
			if(comment==null)
				comment = msg;
			else 
				comment = comment+"\n"+msg;
			current.setComment(comment);
			break;
		case MODIFICATION:
			Matcher mModification = MODIFICATION_ENTRY.matcher(line);
			if (mModification.matches() && mModification.groupCount()>=2) {
				Modification modification = createModification();
				modification.setEdition(current.getId());
				modification.setPreviousEdition(parentId);
				String path = mModification.group(2);
				// Keeps only the text after the last tab, so a rename or copy entry records its
				// new path.
				modification.setPath(path.substring(path.lastIndexOf('\t') + 1));
				modification.setAction(getAction(mModification.group(1)));
				updateModification(modification);
				current.getModifications().add(modification);
			}			
			break;
		default:
			break;
		}
	}
	/**
	 * A no-op hook that lets a subclass adjust each modification before it is added to the
	 * changeset.
	 */
	protected void updateModification(Modification modification) {
		
	}
	/**
	 * Only A and D have their own actions. Every other letter, including R, C and T, becomes
	 * MODIFY.
	 */
	static Modification.Action getAction(String mode) {
		char c = mode.charAt(0);
		if (c == 'A') return Modification.Action.ADD;
		if (c == 'D') return Modification.Action.DELETE;
		return Modification.Action.MODIFY;
	}

	public List<Changeset> getChanges() {
		return changes;
	}
}
