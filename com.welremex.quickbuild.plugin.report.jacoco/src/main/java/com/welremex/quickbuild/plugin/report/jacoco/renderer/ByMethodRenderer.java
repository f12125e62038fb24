/*
 * Table renderer for coverage by method, configured from this class's resources by the base
 * constructor.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByMethodRenderer extends AbstractCoverageRenderer {

	private static final long serialVersionUID = 1L;

	public ByMethodRenderer(ReportCategory category) {
		super(category);
	}
}
