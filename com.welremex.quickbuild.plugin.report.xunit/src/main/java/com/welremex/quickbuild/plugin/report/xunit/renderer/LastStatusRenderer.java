/*
 * Adds no behavior to LatestStatusRenderer. The constructor only passes the category on and,
 * unlike the sibling renderers, calls no onInitialize itself.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.LatestStatusRenderer;

public class LastStatusRenderer extends LatestStatusRenderer {

	private static final long serialVersionUID = 1L;

	public LastStatusRenderer(ReportCategory category) {
		super(category);
	}

}
