/*
 * A hover-activated help icon whose popup shows a BugCodeRenderer table as content only, filtered
 * to the bug code of the current row.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.DropDownItem;

public class BugCodeDropDownItem extends DropDownItem {

	private static final long serialVersionUID = 1L;

	public BugCodeDropDownItem(AbstractRenderer renderer) {
		super(renderer);
		
		// Same three-key filter as the code link in BugColumn, so the popup narrows to exactly one
		// bug code.
		setFilterBy("categoryName, patternType, abbrev");
		BugCodeRenderer tableRenderer = new BugCodeRenderer(getCategory());
		tableRenderer.setContentOnly(true);
		tableRenderer.setInDropDown(true);
		setPopupRenderer(tableRenderer);
		setImageUrl("report/gray-help.gif");
		setHoverMode(true);
	}
}
