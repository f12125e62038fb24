/*
 * A composite renderer for this category whose child layout is set up by initFromLocal when it is
 * constructed.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class BugTrendRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public BugTrendRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}
}
