/*
 * Table renderer for a report category that loads its settings through initFromLocal after the
 * TableRenderer constructor finishes.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class IssueRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public IssueRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}

}
