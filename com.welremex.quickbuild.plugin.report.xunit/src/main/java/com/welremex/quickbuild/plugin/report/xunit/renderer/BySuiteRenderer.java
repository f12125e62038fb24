/*
 * Table renderer whose whole setup comes from the inherited initFromClassResource, keyed by this
 * class. The constructor runs it once, after the base constructor has finished.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class BySuiteRenderer extends TableRenderer {
	
	private static final long serialVersionUID = 1L;

	public BySuiteRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		initFromClassResource(BySuiteRenderer.class);
	}
}
