/*
 * Describes one changed path in a repository: its action, path, new and previous edition, and path
 * type, with getters exposed to scripts. The static merge method folds a later change list into an
 * earlier one in place, matching entries by path, so that two successive change sets collapse into
 * their net change. Equality and hash code look only at path and edition. Two modifications with
 * the same path and edition therefore compare equal even if their actions differ.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@ScriptApi
public class Modification implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum Action {ADD, DELETE, MODIFY};
	
	public static enum PathType {TEXT, BINARY, DIR};
	
	public static final String UNCLEAR_PREFIX = "...";
	
	private Action action;
	
	private String path;
	
	private String edition;
	
	private String previousEdition;
	
	private PathType pathType;
	
	@ScriptApi("Get action of this modification. Action is a not null Java Enum with three possible values: "
			+ "<em>ADD</em>, <em>DELETE</em> and <em>MODIFY</em>. ")
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@ScriptApi("Get path of the modified file/directory in repository. Will not be null.")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@ScriptApi("Get edition of the modified file/directory. Null if unknown.")
	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	@ScriptApi("Get edition of the file/directory before modification. Null if unknown.")
	public String getPreviousEdition() {
		return previousEdition;
	}

	public void setPreviousEdition(String previousEdition) {
		this.previousEdition = previousEdition;
	}

	@ScriptApi("Get type of the path. Null if unknown.")
	public PathType getPathType() {
		return pathType;
	}

	public void setPathType(PathType pathType) {
		this.pathType = pathType;
	}

	@Override
	public String toString() {
		// getAction().name() throws NullPointerException if no action has been set.
		return "path:" + getPath() + ", action:" + getAction().name() + ", edition:" + getEdition();
	}

	/**
	 * mods1 is changed in place, and objects from mods2 are added to it by reference. Each mod2 is
	 * matched against the first mods1 entry with an equal path in a linear scan, and a null path
	 * on a mods1 entry throws NullPointerException.
	 */
	public static void merge(List<Modification> mods1, List<Modification> mods2) {
		for (Modification mod2: mods2) { 
			Modification mod1 = null;
			for (Modification each: mods1) {
				if (each.getPath().equals(mod2.getPath())) {
					mod1 = each;
					break;
				}
			}
			if (mod1 != null) {
				// ADD followed by DELETE cancels out, so the entry is removed. ADD followed by ADD
				// or MODIFY stays ADD with the newer edition; for example ADD a.txt@3 plus MODIFY
				// a.txt@5 gives ADD a.txt@5.
				if (mod1.getAction() == Action.ADD) {
					if (mod2.getAction() == Action.DELETE) {
						mods1.remove(mod1);
					} else { 
						mod1.setEdition(mod2.getEdition());
					}
				} else if (mod1.getAction() == Action.DELETE) {
					if (mod2.getAction() == Action.MODIFY || mod2.getAction() == Action.ADD) {
						mod1.setAction(Action.MODIFY);
						mod1.setEdition(mod2.getEdition());
					}
				} else { // modify
					if (mod2.getAction() == Action.MODIFY || mod2.getAction() == Action.ADD) {
						mod1.setEdition(mod2.getEdition());
					} else {
						mod1.setAction(Action.DELETE);
					}
				}
			} else {
				// An unmatched entry is appended, so a later mods2 entry with the same path will
				// match it and be merged into it.
				mods1.add(mod2);
			}
		}
	}

	@Override
	public boolean equals(Object other) {
        if ((this == other))
            return true;
        if ((other == null))
            return false;
        if (!(other instanceof Modification))
            return false;

        Modification otherModification = (Modification) other;
        EqualsBuilder builder= new EqualsBuilder();
        builder.append(getPath(), otherModification.getPath());
        builder.append(getEdition(), otherModification.getEdition());
        return builder.isEquals();
    }
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal modifications always get equal hash codes.
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		builder.append(getPath());
		builder.append(getEdition());
		return builder.toHashCode();
	}

}
