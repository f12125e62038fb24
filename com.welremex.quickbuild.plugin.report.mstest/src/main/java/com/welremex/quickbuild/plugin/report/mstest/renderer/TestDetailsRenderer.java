/*
 * An xunit test renderer that adds one TestDetailsColumn and then extends the inherited script.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class TestDetailsRenderer extends AbstractTestRenderer {

	private static final long serialVersionUID = 1L;

	public TestDetailsRenderer(ReportCategory category) {
		super(category);
		
		addColumn(new TestDetailsColumn(this));
		
		StringBuffer sb = new StringBuffer(getScript());
		// The appended fragment calls showAll() and hides the p.gotop elements within the grid.
		sb.append(";showAll();$('#$gridId p.gotop').hide();");
		setScript(sb.toString());
	}

}
