/*
 * Shows the child renderers of a CompositeRenderer as tabs, one tab per child whose isApplicable
 * returns true. It uses the lazy-loading tab panel when the renderer's lazyload flag is set. Each
 * tab builds its panel on demand from a fresh copy of this panel's renderer context that carries
 * the current report set. getDefaultReport forwards to the active tab's report panel, and only in
 * lazy mode.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.composite;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQLazyLoadTabbedPanel;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQTabbedPanel;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CompositeTabbedPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public CompositeTabbedPanel(String id, CompositeRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
		if (renderer.isLazyload())
			add(new JQLazyLoadTabbedPanel("tabbedPanel", getTabs()));
		else
			add(new JQTabbedPanel("tabbedPanel", getTabs()));
	}
	
	@Override
	public CompositeRenderer getRenderer() {
		return (CompositeRenderer) super.getRenderer();
	}
	
	/**
	 * Applicability is checked once, when the panel is built; the tab list is not rebuilt later.
	 */
	protected List<ITab> getTabs() {
		List<ITab> tabs = Lists.newArrayList();
		for (AbstractRenderer renderer:getRenderer().getSubRenderers()) {
			if (renderer.isApplicable())
				tabs.add(new ChildTab(renderer));
		}
		return tabs;
	}

	private class ChildTab implements ITab {
		private static final long serialVersionUID = 1L;

		private final AbstractRenderer renderer;
		
		public ChildTab(AbstractRenderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public Panel getPanel(String panelId) {
			// Each tab gets its own context copy, so changes a child makes do not reach the parent
			// or the other tabs; the report set is copied explicitly.
			RendererContext newContext = new RendererContext(getContext());
			newContext.setReportSet(getReportSet());
			
			Panel panel = renderer.createReportPanel(panelId, Model.of(newContext));
			// Here the CSS goes on the tab's panel itself, not on a wrapper item as in
			// CompositeReportPanel.
			if (!Strings.isNullOrEmpty(renderer.getCss()))
				panel.add(new AttributeAppender("class", Model.of(renderer.getCss()), " "));
			return panel;
		}

		@Override
		public IModel<String> getTitle() {
			return Model.of(renderer.getTitle());
		}
		
		@Override
		public boolean isVisible() {
			return true;
		}
	}

	@Override
	public DataReport getDefaultReport() {
		// Returns null with the non-lazy tab panel, with no active panel, or when the active panel
		// is not an AbstractReportPanel.
		Panel tabbed = (Panel) get("tabbedPanel");
		if (tabbed instanceof JQLazyLoadTabbedPanel) {
			JQLazyLoadTabbedPanel panel = (JQLazyLoadTabbedPanel) tabbed;
			Component c = panel.getActivePanel();
			if (c != null && c instanceof AbstractReportPanel) {
				AbstractReportPanel reportPanel = (AbstractReportPanel) c;
				return reportPanel.getDefaultReport();
			}
		}

		return null;
	}
}
