/*
 * Table renderer for the Clover report category, set up by initFromClassResource from resources
 * tied to this class.
 */
package com.welremex.quickbuild.plugin.report.clover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByPackageRenderer extends TableRenderer {

	public ByPackageRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByPackageRenderer.class);
	}

}
