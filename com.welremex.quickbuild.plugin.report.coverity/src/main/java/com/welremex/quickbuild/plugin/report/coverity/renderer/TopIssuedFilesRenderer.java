package com.welremex.quickbuild.plugin.report.coverity.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

/**
 * The files of a build with the most Coverity issue occurrences. Settings are read from TopIssuedFilesRenderer.xml.
 */
public class TopIssuedFilesRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TopIssuedFilesRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TopIssuedFilesRenderer.class);
	}
}
