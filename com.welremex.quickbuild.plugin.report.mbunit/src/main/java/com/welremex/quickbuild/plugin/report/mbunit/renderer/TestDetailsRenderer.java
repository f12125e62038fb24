/*
 * Test renderer that adds a TestDetailsColumn and extends the inherited script with extra calls.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

/**
 * Renderer to render test details.
 *
 */
public class TestDetailsRenderer extends AbstractTestRenderer {

	private static final long serialVersionUID = 1L;

	public TestDetailsRenderer(ReportCategory category) {
		super(category);
		addColumn(new TestDetailsColumn(this));
		
		StringBuffer sb = new StringBuffer(getScript());
		// The leading semicolon ends whatever script came before, so the appended calls run as
		// separate statements.
		sb.append(";showAll();$('#$gridId p.gotop').hide();");
		setScript(sb.toString());
	}
}
