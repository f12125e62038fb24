/*
 * Table renderer with no setup of its own in code: initFromClassResource reads its settings from
 * the resource that belongs to this class.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByPackageRenderer extends TableRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public ByPackageRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByPackageRenderer.class);
	}
}
