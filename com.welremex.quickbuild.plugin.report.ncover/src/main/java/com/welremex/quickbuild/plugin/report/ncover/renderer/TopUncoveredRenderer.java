/*
 * Table renderer with no overrides, configured only from the resource tied to this class.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TopUncoveredRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TopUncoveredRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(TopUncoveredRenderer.class);
	}
}
