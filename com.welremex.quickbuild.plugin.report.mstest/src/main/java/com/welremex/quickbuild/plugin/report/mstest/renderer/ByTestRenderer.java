/*
 * A table renderer whose whole setup comes from initFromClassResource with ByTestRenderer; it adds
 * no behavior of its own.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByTestRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public ByTestRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByTestRenderer.class);
	}

}
