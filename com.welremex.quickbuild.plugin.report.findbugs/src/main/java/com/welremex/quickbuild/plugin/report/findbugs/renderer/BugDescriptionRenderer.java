/*
 * A table renderer set up from resources found next to its own class, with the show/hide script
 * attached as its script.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class BugDescriptionRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Read once when the class loads and shared by every instance, so the resource is not read
	 * again per renderer.
	 */
	static final String SCRIPT_TEMPLATE = 
			ReportHelper.readClassResource(BugDescriptionRenderer.class, "showhide.js");

	public BugDescriptionRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BugDescriptionRenderer.class);
		setScript(SCRIPT_TEMPLATE);
	}
}
