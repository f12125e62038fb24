/*
 * A changeset that also carries a Bazaar revision number as a string, exposed as additional info
 * so that it round-trips through asString and fromString.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.repositorysupport.Changeset;

public class BzrChangeset extends Changeset implements AdditionalInfo {
	
	private static final long serialVersionUID = 1L;

	private String revno;
	
	public String getRevno() {
		return revno;
	}

	public void setRevno(String revno) {
		this.revno = revno;
	}

	@Override
	public String asString() {
		return revno;
	}

	@Override
	public void fromString(String str) {
		revno = str;
	}

}
