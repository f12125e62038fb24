package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByFileRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public ByFileRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByFileRenderer.class);
		// Shortens long file paths in the grid to a width of 550.
		setScript("$('#$gridId .file-path').trunctext({width: 550});");
	}
}
