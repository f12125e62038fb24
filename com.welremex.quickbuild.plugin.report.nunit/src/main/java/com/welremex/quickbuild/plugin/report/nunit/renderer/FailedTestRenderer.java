package com.welremex.quickbuild.plugin.report.nunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

/**
 * Table of the failed tests of a build. Settings are read from FailedTestRenderer.xml.
 */
public class FailedTestRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedTestRenderer.class);
	}
}
