/*
 * Holds a Mercurial revision as a string, turning null or empty input into the NULLID value, and
 * shortens it to a length read from the plugin settings.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

import org.apache.commons.lang.StringUtils;

@ScriptApi("This class represents revision of a Mercurial repository.")
public class HgRevision extends Revision {
	
	private static final long serialVersionUID = 1L;
	
	private String value;
	
	public static HgRevision NULLID = new HgRevision("0000000000000000000000000000000000000000");
	
    public HgRevision() {
	}
	
	public HgRevision(String rev) {
		if (StringUtils.isEmpty(rev))
			value = NULLID.getValue();
		else
			value = rev;
	}
	
	@ScriptApi("Get revision number based on remote repository. See http://mercurial.selenic.com/wiki/RevisionNumber for details.")
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Unlike the constructor, empty input returns the shared NULLID instance itself rather than a
	 * new object.
	 */
	public static HgRevision parseRevision(String rev) {
		if (StringUtils.isEmpty(rev))
			return NULLID;

		return new HgRevision(rev);
	}
	
	/**
	 * A configured length of 0 keeps the full value; otherwise, for example with length 12, only
	 * the first 12 characters are returned.
	 */
	public String toShortId() {
		HgPluginSetting setting = HgPluginSetting.get();
		int length = setting.getIdLength();
		if (length == 0)
			return toString();
		else
			return toString().substring(0, length);
	}

}
