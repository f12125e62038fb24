/*
 * A single modification that carries its Bazaar revision number as a string, exposed as additional
 * info that round-trips through asString and fromString.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.repositorysupport.Modification;

public class BzrModification extends Modification implements AdditionalInfo {

	private static final long serialVersionUID = 1L;

	private String revno;

	@Override
	public String asString() {
		return this.revno;
	}

	@Override
	public void fromString(String str) {
		this.revno = str;
	}

	public String getRevno() {
		return revno;
	}

	public void setRevno(String revno) {
		this.revno = revno;
	}

}
