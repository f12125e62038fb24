/*
 * Ways the changeset grid can split rows under heading rows.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

public enum GroupType {
	BY_DAY,
	BY_BUILD,
	BY_USER
}
