/*
 * Table column whose cells are TestDetailsColumnPanel instances. It owns a filter link on the
 * suiteName field, which each panel fetches through getSuiteFilterLink and renders next to the
 * test.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class TestDetailsColumn extends TableColumn{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The link is built during field initialization, so it exists before the constructor body sets
	 * its default value.
	 */
	private final FilterLinkItem suiteFilterLink = createFilterItem("suiteName", "suiteName");

	public TestDetailsColumn(AbstractRenderer renderer) {
		super(renderer);
		suiteFilterLink.setDefaultValue("empty");
	}

	@Override
	public String getType() {
		// The fully qualified class name is returned as this column's type.
		return TestDetailsColumn.class.getName();
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new TestDetailsColumnPanel(id, model, this);
	}
	
	public FilterLinkItem getSuiteFilterLink() {
		return suiteFilterLink;
	}
}
