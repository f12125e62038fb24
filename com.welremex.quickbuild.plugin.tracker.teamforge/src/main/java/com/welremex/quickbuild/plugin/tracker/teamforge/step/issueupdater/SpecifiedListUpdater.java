/*
 * Updates artifacts whose ids the user lists in one space-separated string, turning that string
 * into the key set the base class processes.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Collections;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Update artifacts with specified ids", order=30)
public class SpecifiedListUpdater extends AbstractListUpdater {

	private static final long serialVersionUID = 1L;
	
	private String keyList;

	@Editable(name="Artifact Ids", order=100, description="Specify the "
			+ "artifact ids you want to update, space to separate each other.")
	@NotEmpty
	@Scriptable
	public String getKeyList() {
		return keyList;
	}

	public void setKeyList(String keys) {
		this.keyList = keys;
	}

	@Override
	protected Set<String> getIssueKeys() {
		String ids = getKeyList();
		// Null or empty input yields no keys, so nothing is updated.
		if (Strings.isNullOrEmpty(ids))
			return Collections.emptySet();
		
		// Splits only on spaces, trims each piece and drops empty ones, keeping first-seen order:
		// "artf1  artf2 artf1" gives [artf1, artf2].
		return Sets.newLinkedHashSet(Splitter.on(' ').omitEmptyStrings().trimResults().split(ids));
	}

}
