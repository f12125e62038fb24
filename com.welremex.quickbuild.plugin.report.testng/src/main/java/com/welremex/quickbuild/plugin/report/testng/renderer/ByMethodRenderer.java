/*
 * Table renderer by method, set up only from its own class resource because it extends
 * TableRenderer rather than AbstractSummaryRenderer.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByMethodRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public ByMethodRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByMethodRenderer.class);
	}
}
