/*
 * Groups child renderers, read from nested "renderer" elements, and shows them either as tabs or
 * as stacked panels, depending on useTab. Each child takes the parent's mode and, if it has none
 * of its own, the parent's data source. Each child also keeps a link back to the parent. Lazy
 * loading is switched on in the constructor, and the tabbed panel reads that flag to choose lazy
 * tab loading.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.composite;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class CompositeRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to the tabbed layout.
	 */
	@Alias
	private boolean useTab=true;

	protected List<AbstractRenderer> subRenderers = Lists.newArrayList();
	
	public CompositeRenderer(ReportCategory category) {
		super(category);
		// CompositeTabbedPanel checks isLazyload to pick JQLazyLoadTabbedPanel over JQTabbedPanel.
		setLazyload(true);
	}
	
	@Override
	public String getType() {
		return "COMPOSITE";
	}

	@Override
	public Panel createReportPanel(String id, 
			IModel<RendererContext> model) {
		if (isUseTab())
			return new CompositeTabbedPanel(id, this, model);
		else
			return new CompositeReportPanel(id, this, model);
	}
	
	@Override
	public void fromXML(Element node) {
		// The parent's own settings are parsed first so its mode and data source exist before the
		// children copy them.
		super.fromXML(node);
		List<Element> nodes = node.elements("renderer");
		for (Element each:nodes) {
			AbstractRenderer renderer = TypedObjects.createTypedObject(each, 
					AbstractRenderer.class, null, this.category);
			// Mode is set before the child parses its XML; addRenderer then sets it again.
			renderer.setMode(getMode());
			renderer.fromXML(each);
			// The fallback is applied after the child's own parsing, so a data source declared on
			// the child wins.
			if (renderer.getDataSource() == null)
				renderer.setDataSource(getDataSource());
			renderer.setParentRenderer(this);
			addRenderer(renderer);
		}
	}

	/**
	 * Copies the parent's current mode; later mode changes on the parent do not reach children
	 * already added.
	 */
	public void addRenderer(AbstractRenderer renderer) {
		renderer.setMode(getMode());
		this.subRenderers.add(renderer);
	}
	
	public List<AbstractRenderer> getSubRenderers() {
		return subRenderers;
	}
	
	/**
	 * Replaces the list as given, without setting mode or parent on its renderers.
	 */
	public void setSubRenderers(List<AbstractRenderer> subRenderers) {
		this.subRenderers = subRenderers;
	}

	public boolean isUseTab() {
		return useTab;
	}

	public void setUseTab(boolean useTab) {
		this.useTab = useTab;
	}
}
