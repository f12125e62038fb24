/*
 * Table renderer for the Clover report category; initFromClassResource configures it from
 * resources tied to this class, with no further code.
 */
package com.welremex.quickbuild.plugin.report.clover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TopComplexClassRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TopComplexClassRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TopComplexClassRenderer.class);
	}
	
}
