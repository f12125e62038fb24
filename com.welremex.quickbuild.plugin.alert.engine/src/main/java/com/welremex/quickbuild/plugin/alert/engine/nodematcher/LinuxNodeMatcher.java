/*
 * Node matcher for Linux: configures OsTypeMatcher with OsType.LINUX and supplies its own name key
 * and plain-text label.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.alert.engine.util.OsTypeMatcher;
import com.welremex.quickbuild.util.OsType;

@Editable(name="Linux nodes", order=120)
public class LinuxNodeMatcher extends OsTypeMatcher {

	private static final long serialVersionUID = 1L;

	public LinuxNodeMatcher() {
		super(OsType.LINUX);
	}

	@Override
	public String getName() {
		return "LINUX";
	}

	@Override
	public String toString() {
		return "Linux nodes";
	}
}
