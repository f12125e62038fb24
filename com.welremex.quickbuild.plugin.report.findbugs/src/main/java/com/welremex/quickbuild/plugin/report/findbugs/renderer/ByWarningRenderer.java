/*
 * A table renderer set up from resources next to its own class, using its own copy of the
 * show/hide script, which is read once per class load.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByWarningRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	static final String SCRIPT_TEMPLATE = 
			ReportHelper.readClassResource(ByWarningRenderer.class, "showhide.js");

	public ByWarningRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByWarningRenderer.class);
		setScript(SCRIPT_TEMPLATE);
	}
}
