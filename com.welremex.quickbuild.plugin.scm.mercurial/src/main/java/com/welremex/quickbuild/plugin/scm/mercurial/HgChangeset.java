/*
 * A changeset that also carries hg's local numeric revision, which it exposes as additional info.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.repositorysupport.Changeset;

import org.apache.commons.lang.StringUtils;

public class HgChangeset extends Changeset implements AdditionalInfo {
	private static final long serialVersionUID = 1L;

	private int revno;

	public int getRevno() {
		return revno;
	}

	public void setRevno(int revno) {
		this.revno = revno;
	}

	@Override
	public String asString() {
		return String.valueOf(revno);
	}

	/**
	 * asString and fromString round-trip revno as a decimal string, e.g. 42 and "42"; a null or
	 * empty string leaves revno unchanged.
	 */
	@Override
	public void fromString(String str) {
		if (!StringUtils.isEmpty(str))
			this.revno = Integer.valueOf(str);
	}
}
