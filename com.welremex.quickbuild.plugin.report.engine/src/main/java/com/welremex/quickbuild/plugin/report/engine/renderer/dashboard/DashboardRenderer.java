package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.web.component.dashboardpanel.AbstractDashboardModulePanel;
import com.welremex.quickbuild.web.component.dashboardpanel.DashboardOverviewPanel;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Renders the build dashboard of a category: a row of module panels (the "module" elements),
 * each showing one renderer. With paging, one row is shown per report set of the build; without,
 * one row for the report set of the renderer context (as in gadgets).
 */
public class DashboardRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	public static final DashboardRenderer NULL_RENDERER = new DashboardRenderer(ReportCategory.NULL_CATEGORY);

	@Alias
	private boolean paging = true;

	private List<DashboardModule> modules = Lists.newArrayList();

	public DashboardRenderer(ReportCategory category) {
		super(category);
		setMode(RendererMode.DASHBOARD);
		// Its panel picks the report sets itself (one row each), so it is not wrapped in the
		// default panel of one report set.
		setContentOnly(true);
	}

	@Override
	public String getType() {
		return "DASHBOARD";
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		if (paging)
			return new BuildDashboardPanel(id, this, model);
		
		List<AbstractDashboardModulePanel> panels = Lists.newArrayList();
		for (DashboardModule each: modules)
			panels.add((AbstractDashboardModulePanel) each.createModulePanel(model).setRenderBodyOnly(true));
		return new DashboardOverviewPanel(id, panels.toArray(new AbstractDashboardModulePanel[panels.size()]));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		List<Element> elements = node.elements("module");
		for (Element each: elements) {
			DashboardModule module = TypedObjects.createTypedObject(each, DashboardModule.class, 
					new DashboardModule(this), this);
			module.fromXML(each);
			addModule(module);
		}
	}

	public void addModule(DashboardModule module) {
		modules.add(module);
	}

	public List<DashboardModule> getModules() {
		return modules;
	}

	public void setModules(List<DashboardModule> modules) {
		this.modules = modules;
	}

	public boolean isPaging() {
		return paging;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

}
