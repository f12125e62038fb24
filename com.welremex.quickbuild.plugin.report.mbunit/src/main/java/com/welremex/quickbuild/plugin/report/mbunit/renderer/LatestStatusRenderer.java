/*
 * Reuses the engine's xUnit LatestStatusRenderer for this plugin, adding only a switch to
 * content-only output.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * The parent has the same simple name, so it has to be written fully qualified.
 */
public class LatestStatusRenderer extends com.welremex.quickbuild.plugin.report.engine.renderer.xunit.LatestStatusRenderer {

	private static final long serialVersionUID = 1L;

	public LatestStatusRenderer(ReportCategory category) {
		super(category);
		setContentOnly(true);
	}

}
