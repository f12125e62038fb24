/*
 * A revision that carries no data, and its toString returns an empty string, so printed revisions
 * show nothing.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

@ScriptApi("The dummy revision used by dummy repository.")
public class DummyRevision extends Revision {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "";
	}

}
