/*
 * Takes the issue keys to update from a list typed by the user, with keys separated by whitespace.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Update issues with specified keys", order=30)
public class SpecifiedIssuesUpdater extends AbstractIssueListUpdater {

	private static final long serialVersionUID = 1L;

	private String keyList;

	@Editable(name="Issue keys", order=100)
	@NotEmpty
	@Scriptable
	public String getKeyList() {
		return keyList;
	}

	public void setKeyList(String keys) {
		this.keyList = keys;
	}

	@Override
	public Set<String> getIssueKeys() {
		// Null or empty input returns an empty set without logging.
		if(StringUtils.isEmpty(getKeyList()))
			return Collections.emptySet();
		// Splits on whitespace only: "TST-1  TST-2 TST-1" gives three tokens, and the set below
		// keeps TST-1 and TST-2 in that order, but "TST-1,TST-2" stays one key.
		String[] keys = StringUtils.split(getKeyList());
		// Whitespace-only input lands here and is logged before the empty set is returned.
		if (keys.length == 0) 
			Context.getLogger().info("No issue keys found from issue list.");
		return new LinkedHashSet<>(Arrays.asList(keys));
	}

	
}
