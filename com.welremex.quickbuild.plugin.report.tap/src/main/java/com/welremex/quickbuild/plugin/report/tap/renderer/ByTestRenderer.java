/*
 * Table renderer for a report category whose configuration is loaded from resources tied to this
 * class.
 */
package com.welremex.quickbuild.plugin.report.tap.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByTestRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public ByTestRenderer(ReportCategory category) {
		super(category);
		// The literal class stays fixed, so subclasses still load these resources.
		initFromClassResource(ByTestRenderer.class);
	}

}
