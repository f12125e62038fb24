/*
 * Table renderer by group, set up only from its own class resource because it extends
 * TableRenderer rather than AbstractSummaryRenderer.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByGroupRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public ByGroupRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByGroupRenderer.class);
	}

}
