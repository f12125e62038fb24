/*
 * A table renderer for bug codes whose setup is loaded by initFromLocal when it is constructed.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class BugCodeRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public BugCodeRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}
}
