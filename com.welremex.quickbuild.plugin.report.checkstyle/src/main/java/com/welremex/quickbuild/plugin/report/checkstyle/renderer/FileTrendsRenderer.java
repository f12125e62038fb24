package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class FileTrendsRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public FileTrendsRenderer(ReportCategory category) {
		super(category);
		// Table layout is read from resources next to this class.
		initFromClassResource(FileTrendsRenderer.class);
	}
}
