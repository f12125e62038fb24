/*
 * Table renderer that adds no logic: after the base constructor runs, initFromClassResource loads
 * its setup from resources tied to ByMethodRenderer.
 */
package com.welremex.quickbuild.plugin.report.emma.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByMethodRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public ByMethodRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByMethodRenderer.class);
	}

}
