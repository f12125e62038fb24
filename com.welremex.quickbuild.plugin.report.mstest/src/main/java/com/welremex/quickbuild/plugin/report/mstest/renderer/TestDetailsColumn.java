/*
 * A table column that builds each cell as a TestDetailsColumnPanel. It holds two filter link items
 * that the panel reads directly to render the namespace and class links for a row.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class TestDetailsColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	/**
	 * The class link is created with both nsName and className, while the namespace link uses
	 * nsName alone.
	 */
	FilterLinkItem classLinkItem = createFilterItem("nsName, className", "className");
	FilterLinkItem nsLinkItem = createFilterItem("nsName", "nsName");
	
	public TestDetailsColumn(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new TestDetailsColumnPanel(id, this, model);
	}

}
