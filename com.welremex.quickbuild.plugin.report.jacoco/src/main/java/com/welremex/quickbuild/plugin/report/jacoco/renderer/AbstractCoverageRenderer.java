/*
 * Table renderer that configures itself from resources tied to its runtime class, so each subclass
 * loads its own resources through the same constructor.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class AbstractCoverageRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public AbstractCoverageRenderer(ReportCategory category) {
		super(category);
		// init runs after the TableRenderer constructor; because getClass() is used, the
		// subclass's resources are loaded.
		init();
	}
	
	protected void init() {
		initFromClassResource(getClass());
	}
}
