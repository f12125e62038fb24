/*
 * Table renderer set up from its own class resource; the suite, test, package and class summary
 * renderers extend it and run this step before their own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class AbstractSummaryRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public AbstractSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(AbstractSummaryRenderer.class);
	}

}
