/*
 * Shows each applicable child renderer of a CompositeRenderer as one tab of a JQTabbedPanel. A tab
 * builds its panel from its child renderer when getPanel is called. Each child gets a context
 * model that copies the current report set and this panel's context map and sets
 * render-content-only. Child panels that implement AjaxObserver are collected in observers, and
 * onAjaxEvent forwards each event to them. Observers are added only when a tab's panel is created,
 * so an event reaches only the panels created before it.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.composite;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.JQTabbedPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class CompositeTabbedReportPanel extends AbstractReportPanel<CompositeRenderer> {

	private static final long serialVersionUID = 1L;

	private List<AjaxObserver> observers = new ArrayList<AjaxObserver>();

	public CompositeTabbedReportPanel(String id, CompositeRenderer renderer, IModel context) {
		super(id, renderer, context);

		// createTabs runs inside the constructor, so the renderer passed to super must already be
		// available through getRenderer.
		add(new JQTabbedPanel("tabbedPanel", createTabs()));
	}

	/**
	 * Create tabs for the composite chart.
	 * 
	 * @return list of created tabs.
	 */
	protected List<ITab> createTabs() {
		List<ITab> tabs = new ArrayList<ITab>();

		// Tabs keep the order of getRenderers, and renderers that are not applicable are skipped;
		// if none apply, the tab list is empty.
		for (AbstractRenderer chartFormat: getRenderer().getRenderers()) {
			if (chartFormat.isApplicable()) {
				tabs.add(new ChildTab(chartFormat));
			}
		}

		return tabs;
	}

	public void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event) {
		// The list is filled by ChildTab.getPanel, so it is empty until at least one tab panel has
		// been created.
		for (AjaxObserver observer: observers) {
			observer.onAjaxEvent(target, event);
		}
	}

	private class ChildTab implements ITab {

		private static final long serialVersionUID = 1L;

		private final AbstractRenderer renderer;

		public ChildTab(AbstractRenderer renderer) {
			this.renderer = renderer;
		}

		public Panel getPanel(String panelId) {
			Panel panel = renderer.render(panelId, getContextModel());
			
			// Add css to style the page.
			if (!StringUtils.isEmpty(renderer.getCss())) {
				// The child renderer's css is appended to any existing class attribute, separated
				// by a space, instead of replacing it.
				panel.add(new AttributeAppender("class", true, new Model(renderer.getCss()), " "));
			}
			
			// Panels observing ajax events get forwarded events of this panel.
			if (panel instanceof AjaxObserver) {
				observers.add((AjaxObserver) panel);
			}

			return panel;
		}

		private IModel getContextModel() {
			// A LoadableDetachableModel rebuilds the context on the first access after each
			// detach, so every request sees the current report set and context map.
			IModel model = new LoadableDetachableModel() {

				private static final long serialVersionUID = 1L;

				protected Object load() {
					RendererContext context = new RendererContext();
					context.setReportSet(getCurrentReportSet());
					context.setRenderContentOnly(true);
					// Copies the entries of this panel's context map into the child context, so
					// the child sees the same keys and values.
					context.getContextMap().putAll(getContext().getContextMap());
					return context;
				}
			};

			return model;
		}

		public IModel getTitle() {
			// Reads the title from the child renderer each time getTitle is called.
			return new Model(renderer.getTitle());
		}

		public boolean isVisible() {
			return true;
		}
	}
}
