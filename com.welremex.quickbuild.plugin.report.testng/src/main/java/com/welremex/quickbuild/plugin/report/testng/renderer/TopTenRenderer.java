/*
 * Table renderer configured from its class resource and then set to ten rows per page after the
 * resource is loaded.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TopTenRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public TopTenRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TopTenRenderer.class);
		setRowsPerPage(10);
	}

}
