/*
 * Composite renderer for a report category, set up by initFromLocal once the base constructor has
 * stored the category.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class AllIssueRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public AllIssueRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}

}
