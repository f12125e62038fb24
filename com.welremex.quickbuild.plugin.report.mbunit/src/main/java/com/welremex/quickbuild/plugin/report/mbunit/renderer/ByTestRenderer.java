/*
 * Table renderer for one report category, set up by initFromClassResource with
 * ByTestRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByTestRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public ByTestRenderer(ReportCategory category) {
		super(category);
		// Runs after the parent has taken the category and uses this subclass as the resource key.
		initFromClassResource(ByTestRenderer.class);
	}
	
}
