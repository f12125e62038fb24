package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByViolationRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public ByViolationRenderer(ReportCategory category) {
		super(category);
		// Table layout is read from resources next to this class.
		initFromClassResource(ByViolationRenderer.class);
	}
}
