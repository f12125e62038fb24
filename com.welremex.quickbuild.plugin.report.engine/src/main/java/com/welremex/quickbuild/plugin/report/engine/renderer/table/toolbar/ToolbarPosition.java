/*
 * Two places a table toolbar can sit: above or below the rows.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

public enum ToolbarPosition {
	TOP, BOTTOM
}
