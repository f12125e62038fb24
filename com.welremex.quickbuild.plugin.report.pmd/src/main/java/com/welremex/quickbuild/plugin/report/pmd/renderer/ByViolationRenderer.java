/*
 * Table renderer for a PMD report category. Once the TableRenderer constructor has run, it calls
 * initFromClassResource with ByViolationRenderer.class, so that class serves as the resource
 * source.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByViolationRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public ByViolationRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(ByViolationRenderer.class);
	}

}
