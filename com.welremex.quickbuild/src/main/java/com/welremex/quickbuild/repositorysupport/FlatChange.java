/*
 * Holds one changed path together with its changeset data as a mutable, serializable bean, and
 * turns lists of such beans into Changeset objects that each hold Modification entries. aggregate
 * walks the list in order and uses findChangeset to reuse an earlier changeset or start a new one.
 * It adds one modification per flat change and then gives every changeset still lacking an id a
 * unique one derived from its date. reset clears all fields for reuse and clone copies them into a
 * new instance.
 */
package com.welremex.quickbuild.repositorysupport;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * Flat version of {@link Changeset} and {@link Modification}.
 *
 */
public class FlatChange implements Serializable {

	private static final long serialVersionUID = 1L;
		
	/**
	 * In seconds; multiplied by 1000 when compared against millisecond differences in
	 * findChangeset.
	 */
	private static final int FLATCHANGE_AGGREGATE_THRESHOLD = 60;

    private String user;
    
    private Date date;
    
    private String changesetId;
    
    private String comment;
    
    private Modification.Action action;
    
    private String path;
    
    private String edition;
    
    private String previousEdition;
    
    public void reset() {
    	user = null;
    	changesetId = null;
    	comment = null;
    	path = null;
    	edition = null;
    	previousEdition = null;
    	date = null;
    	action = null;
    }
    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getChangesetId() {
        return changesetId;
    }

    public void setChangesetId(String changesetId) {
        this.changesetId = changesetId;
    }

    public String getComment() {
        return comment;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    /**
     * A null or empty comment takes the line as is; otherwise the line goes after a newline, so
     * appending "x" then "y" gives "x\ny".
     */
    public void appendCommentLine(String line) {
    	if (comment != null && comment.length() != 0)
    		comment += "\n" + line;
    	else
    		comment = line;
    }

    public Modification.Action getAction() {
        return action;
    }

    public void setAction(Modification.Action action) {
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getPreviousEdition() {
        return previousEdition;
    }

    public void setPreviousEdition(String previousEdition) {
        this.previousEdition = previousEdition;
    }

	/**
	 * Aggregate flat changes into changesets.
	 * 
	 * @param flatChanges
	 * 			flat changes to aggregate
	 * @return 
	 * 			aggregated changesets
	 */
	public static List<Changeset> aggregate(List<FlatChange> flatChanges) {
		// Changesets keep the order in which their first flat change appears, and their user,
		// comment and date come from that first change.
		List<Changeset> changesets = new LinkedList<>();
		for (FlatChange flatChange: flatChanges) {
			Changeset changeset = findChangeset(changesets, flatChange.getChangesetId(), 
					flatChange.getUser(), flatChange.getDate(), flatChange.getComment());
			if (changeset == null) {
				changeset = new Changeset();
				changeset.setId(flatChange.getChangesetId());
				changeset.setUser(flatChange.getUser());
				changeset.setComment(flatChange.getComment());
				changeset.setDate(flatChange.getDate());
				changesets.add(changeset);
			}
			
			Modification modification = new Modification();
			modification.setPath(flatChange.getPath());
			modification.setAction(flatChange.getAction());
			modification.setEdition(flatChange.getEdition());
			modification.setPreviousEdition(flatChange.getPreviousEdition());
			changeset.getModifications().add(modification);
		}
		// Missing ids become the date in milliseconds, or the current time when the date is null.
		// A taken id gets a counter appended to the base: if "5000" is used, the next tries are
		// "50001", then "50002".
		Set<String> usedIds = new HashSet<>();
		for (Changeset changeset: changesets) {
			if (changeset.getId() == null) {
				String id;
				if (changeset.getDate() != null)
					id = String.valueOf(changeset.getDate().getTime());
				else
					id = String.valueOf(System.currentTimeMillis());
				changeset.setId(id);
				int i = 1;
				// Only ids of changesets earlier in the list are in usedIds at this point.
				while (usedIds.contains(changeset.getId())) {
					changeset.setId(id + String.valueOf(i++));
				}
			}
			usedIds.add(changeset.getId());
		}
		
		return changesets;
	}

	/**
	 * With an id, a match needs the same id and an equal comment. Without an id, a match needs a
	 * non-null date, an equal comment, the same user or both users null, and a date within the
	 * threshold. With neither id nor date it returns null, so the change always starts its own
	 * changeset.
	 */
	private static Changeset findChangeset(List<Changeset> changesets,
			String changesetId, String user, Date date, String comment) {
		if (changesetId != null) {
			for (Changeset changeset: changesets) {
				if (changesetId.equals(changeset.getId()) && ObjectUtils.equals(comment, changeset.getComment()))
					return changeset;
			}
			return null;
		} else if (date != null) {
			if (user != null) {
				for (Changeset changeset: changesets) {
					// The distance is measured to the changeset's first date: changes at 0 s and
					// 59 s merge, but one at exactly 60 s does not.
					if (user.equals(changeset.getUser()) && changeset.getDate() != null
							&& ObjectUtils.equals(comment, changeset.getComment())
							&& Math.abs(date.getTime()-changeset.getDate().getTime())<FLATCHANGE_AGGREGATE_THRESHOLD*1000) {
						return changeset;
					}
				}
			} else {
				for (Changeset changeset: changesets) {
					if (changeset.getUser() == null && changeset.getDate() != null
							&& ObjectUtils.equals(comment, changeset.getComment())
							&& Math.abs(date.getTime()-changeset.getDate().getTime())<FLATCHANGE_AGGREGATE_THRESHOLD*1000) {
						return changeset;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Copies field by field; the copy shares the same Date object as the source.
	 */
	public FlatChange clone() {
		FlatChange change = new FlatChange();
		change.setAction(getAction());
		change.setChangesetId(getChangesetId());
		change.setComment(getComment());
		change.setDate(getDate());
		change.setEdition(getEdition());
		change.setPath(getPath());
		change.setPreviousEdition(getPreviousEdition());
		change.setUser(getUser());
		return change;
	}
    
}
