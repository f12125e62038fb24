/*
 * Table renderer for the Clover report category, configured only by initFromClassResource from
 * resources tied to this class.
 */
package com.welremex.quickbuild.plugin.report.clover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class LeastCoveredClassRenderer extends TableRenderer {

	public LeastCoveredClassRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(LeastCoveredClassRenderer.class);
	}
	
}
