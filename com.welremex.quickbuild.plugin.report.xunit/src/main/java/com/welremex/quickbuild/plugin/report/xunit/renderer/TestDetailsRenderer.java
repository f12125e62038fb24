/*
 * Test renderer that sets its CSS classes, adds a TestDetailsColumn and extends the inherited
 * script.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class TestDetailsRenderer extends AbstractTestRenderer {
	
	private static final long serialVersionUID = 1L;

	public TestDetailsRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		setCss("velocity junit");
		addColumn(new TestDetailsColumn(this));
		StringBuffer sb = new StringBuffer(getScript());
		// The leading semicolon separates this from the existing script. The added code calls
		// showAll and hides each p.gotop element under the $gridId element.
		sb.append(";showAll();$('#$gridId p.gotop').hide();");
		setScript(sb.toString());
	}
}
