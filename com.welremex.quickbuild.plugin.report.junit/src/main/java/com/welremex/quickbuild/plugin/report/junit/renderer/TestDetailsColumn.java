/*
 * Table column that renders each test row through TestDetailsColumnPanel, which reads the four
 * link items held here through their getters. The constructor builds two filter links, on
 * packageName and on the packageName, className pair, and two system output popups. The suite
 * popup reads testsuites rows filtered by packageName and className, and the test popup reads
 * tests rows filtered by id. The setters let these items be replaced after construction.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class TestDetailsColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;
	
	private FilterLinkItem packageFilterLink;
	
	private FilterLinkItem classFilterLink;
	
	private SystemOutputLinkItem testsuiteOutputLinkItem;
	
	private SystemOutputLinkItem testOutputLinkItem;
		
	public TestDetailsColumn(AbstractRenderer renderer) {
		super(renderer);
		
		packageFilterLink = createFilterItem("packageName", "packageName");
		// The package link is given "empty" as its default value; the class link gets no default.
		packageFilterLink.setDefaultValue("empty");
		
		classFilterLink = createFilterItem("packageName, className", "className");
		
		// Uses getRenderer() so the popup item belongs to the same renderer as this column.
		testsuiteOutputLinkItem = new SystemOutputLinkItem(getRenderer());
		// The popup renderer is created by SystemOutputLinkItem with no data source, so setting
		// one here is required before it can show any row.
		AbstractRenderer suiteOutputRenderer = testsuiteOutputLinkItem.getPopupRenderer(); 
		ReportDataSource testsuiteDS = new ReportDataSource(getCategory());
		testsuiteDS.setFrom("testsuites");
		testsuiteDS.addFilter(new SimpleFilterDef("packageName", "packageName"));
		testsuiteDS.addFilter(new SimpleFilterDef("className", "className"));
		suiteOutputRenderer.setDataSource(testsuiteDS);
		
		testOutputLinkItem = new SystemOutputLinkItem(getRenderer());
		// Overrides the icon and tooltip set by SystemOutputLinkItem so the per-test link can be
		// told apart from the suite link; the title template stays the same.
		testOutputLinkItem.setImageUrl("report/console.gif");
		testOutputLinkItem.setTooltip("View system out/error of this test");
		AbstractRenderer testOutputRenderer = testOutputLinkItem.getPopupRenderer();
		ReportDataSource testDS = new ReportDataSource(getCategory());
		testDS.setFrom("tests");
		testDS.addFilter(new SimpleFilterDef("id", "id"));
		testOutputRenderer.setDataSource(testDS);
	}
	
	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new TestDetailsColumnPanel(id, model, this);
	}
	
	public FilterLinkItem getPackageFilterLink() {
		return packageFilterLink;
	}
	
	public void setPackageFilterLink(FilterLinkItem packageFilterLink) {
		this.packageFilterLink = packageFilterLink;
	}
	
	public FilterLinkItem getClassFilterLink() {
		return classFilterLink;
	}
	
	public void setClassFilterLink(FilterLinkItem classFilterLink) {
		this.classFilterLink = classFilterLink;
	}

	public SystemOutputLinkItem getTestsuiteOutputLinkItem() {
		return testsuiteOutputLinkItem;
	}

	public void setTestsuiteOutputLinkItem(SystemOutputLinkItem testsuiteOutputLinkItem) {
		this.testsuiteOutputLinkItem = testsuiteOutputLinkItem;
	}
	
	public SystemOutputLinkItem getTestOutputLinkItem() {
		return testOutputLinkItem;
	}
	
	public void setTestOutputLinkItem(SystemOutputLinkItem testOutputLinkItem) {
		this.testOutputLinkItem = testOutputLinkItem;
	}
}
