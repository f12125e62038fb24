package com.welremex.quickbuild.plugin.scm.helper;

import com.welremex.quickbuild.util.Pair;

import org.apache.commons.lang.StringUtils;

public class CommitterUtils {

	/**
	 * Splits a committer of the form "Name &lt;mail&gt;" into name (first) and e-mail (second).
	 * Without an e-mail part, the whole trimmed text is the name and the e-mail is null. 
	 */
	public static Pair<String, String> splitUserAndEmail(String committer) {
		if (committer == null)
			return new Pair<String, String>(null, null);
		int start = committer.indexOf('<');
		int end = committer.lastIndexOf('>');
		if (start == -1 || end < start)
			return new Pair<String, String>(committer.trim(), null);
		String user = committer.substring(0, start).trim();
		String email = committer.substring(start + 1, end).trim();
		return new Pair<String, String>(user, StringUtils.isEmpty(email)?null:email);
	}
	
}
