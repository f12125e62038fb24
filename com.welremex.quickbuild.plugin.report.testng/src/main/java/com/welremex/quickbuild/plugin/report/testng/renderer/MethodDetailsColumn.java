/*
 * Table column that renders each row as a MethodDetailsColumnPanel and holds the four filter
 * links, which that panel reads directly from these package-private fields.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class MethodDetailsColumn extends TableColumn{
	private static final long serialVersionUID = 1L;
	FilterLinkItem testLinkItem;
	/**
	 * This initializer runs after super(renderer) and before the constructor body, so all four
	 * links exist once construction ends.
	 */
	FilterLinkItem suiteLinkItem = createFilterItem("suiteName", "suiteName");
	FilterLinkItem classLinkItem;
	FilterLinkItem packageLinkItem;
	
	public MethodDetailsColumn(AbstractRenderer renderer) {
		super(renderer);
		testLinkItem = createFilterItem("testName", "testName");
		packageLinkItem = createFilterItem("packageName", "packageName");
		// Unlike the other three links, the first argument here names two columns, packageName and
		// className.
		classLinkItem = createFilterItem("packageName, className", "className");
	}

	@Override
	public Component createComponent(String componentId, IModel<ItemContext> rowModel) {
		return new MethodDetailsColumnPanel(componentId, this, rowModel);
	}

}
