/*
 * Table column that draws each row as a TestDetailsColumnPanel and holds two filter links the
 * panel reuses, one on namespace and one on namespace plus fixtureName.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class TestDetailsColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	/**
	 * Both items are created once per column, and TestDetailsColumnPanel reads them directly
	 * through package access.
	 */
	FilterLinkItem namespaceLinkItem = createFilterItem("namespace", "namespace");
	
	FilterLinkItem fixtureLinkItem = createFilterItem("namespace, fixtureName", "fixtureName");
	
	public TestDetailsColumn(AbstractRenderer renderer) {
		super(renderer);
	}

	public Component createComponent(String id, IModel<ItemContext> model) {
		// A new panel is built for each row's model, so no panel state is shared between rows.
		return new TestDetailsColumnPanel(id, this, model);
	}

}
