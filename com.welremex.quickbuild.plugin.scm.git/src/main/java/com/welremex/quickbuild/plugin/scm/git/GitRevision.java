/*
 * Wraps a Git commit hash as a Revision whose text form is the raw hash. toShortId shortens it to
 * the id length configured for the plugin, a length of 0 keeping the full hash, so with length 7
 * only the first seven characters remain; the format method of GitRepository relies on this for
 * display.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

@ScriptApi("This class represents revision of a Git repository.")
public class GitRevision extends Revision {

	private static final long serialVersionUID = 1L;

	public static final String NULL_HASH = "0000000000000000000000000000000000000000";
	
	private String value = NULL_HASH;

	public GitRevision() {
	}

	public GitRevision(String value) {
		this.value = value;
	}

	@ScriptApi("Get SHA1 hash of the contents of the object")
	public String getValue() {
		return value;
	}

	@ScriptApi("Set SHA1 hash of the contents of the object")
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
	
	public String toShortId(){
		GitPluginSetting setting = GitPluginSetting.get();
		int length = setting.getIdLength();
		if(length == 0){
			return toString();
		} else {
			return toString().substring(0, length);
		}
		
	}
	
}
