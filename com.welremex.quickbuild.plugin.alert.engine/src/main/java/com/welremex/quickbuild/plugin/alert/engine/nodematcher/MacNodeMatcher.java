/*
 * Node matcher for Mac: configures OsTypeMatcher with OsType.OSX and supplies its own name key and
 * plain-text label.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.alert.engine.util.OsTypeMatcher;
import com.welremex.quickbuild.util.OsType;

@Editable(name="Mac nodes", order=130)
public class MacNodeMatcher extends OsTypeMatcher {

	private static final long serialVersionUID = 1L;

	public MacNodeMatcher() {
		super(OsType.OSX);
	}

	@Override
	public String getName() {
		return "MAC";
	}

	@Override
	public String toString() {
		return "Mac nodes";
	}
}
