/*
 * A table column that shows one bug per cell by building a BugColumnPanel. The column creates the
 * parts the panel needs: five filter links, a source-view link and a bug code help dropdown. The
 * fields are package-private so BugColumnPanel can read them directly. Each filter link pairs a
 * comma-separated list of filter keys with the column whose value it shows.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.SourceBlockSetting;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class BugColumn extends TableColumn {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filters on package as well as class, so classes with the same name in different packages are
	 * kept apart.
	 */
	FilterLinkItem classLinkItem = createFilterItem("packageName, className", "className");
	
	FilterLinkItem packageLinkItem = createFilterItem("packageName", "packageName");

	/**
	 * Narrows by category and pattern type as well as abbrev, so one abbrev under different
	 * categories or types stays distinct.
	 */
	FilterLinkItem codeLinkItem = createFilterItem("categoryName, patternType, abbrev", "abbrev");

	FilterLinkItem categoryLinkItem = createFilterItem("categoryName", "categoryName");
	
	/**
	 * Type is filtered within its category, following the same parent-first order as the code
	 * link.
	 */
	FilterLinkItem typeLinkItem = createFilterItem("categoryName, patternType", "patternType");

	ViewBugSourceItem viewSourceItem;
	
	BugCodeDropDownItem bugcodeDropDownItem;
	
	/**
	 * The renderer passed in is shared with both child items, so they resolve against the same
	 * category.
	 */
	public BugColumn(AbstractRenderer renderer) {
		super(renderer);
		viewSourceItem = new ViewBugSourceItem(renderer);
		SourceBlockSetting blockSetting = new SourceBlockSetting(getCategory());
		// The "fileName" row value tells the source block setting which file to open for a
		// violation.
		blockSetting.setFileNameExpression("fileName");
		viewSourceItem.setBlockSetting(blockSetting);
		viewSourceItem.setImageUrl("report/viewsource.gif");
		viewSourceItem.setTextExpression("View source");
		viewSourceItem.setTooltip("View source code of this violation");
		
		bugcodeDropDownItem = new BugCodeDropDownItem(renderer);
	}
	
	/**
	 * A new BugColumnPanel is built for each cell and reads this column's items from the shared
	 * fields.
	 */
	@Override
	public Component createComponent(String componentId, IModel<ItemContext> model) {
		return new BugColumnPanel(componentId, this, model);
	}
}
