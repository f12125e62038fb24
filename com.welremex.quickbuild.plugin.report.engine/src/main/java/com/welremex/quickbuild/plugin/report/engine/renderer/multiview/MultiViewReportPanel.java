/*
 * Wicket panel showing a MultiViewRenderer as tabs in a JQTabbedPanel under the wicket id "views",
 * one tab per view option. Each tab renders the renderer's shared child renderer in content-only
 * mode, with the option's data source as loading options and this panel's context entries copied
 * in. Every tab panel that is an AjaxObserver is recorded when it is built, and onAjaxEvent
 * forwards each event to all recorded panels.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.multiview;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.JQTabbedPanel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class MultiViewReportPanel extends AbstractReportPanel<MultiViewRenderer> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled only as tab panels are built in getPanel, so events reach only tabs created so far.
	 */
	private List<AjaxObserver> observers;

	public MultiViewReportPanel(String id, MultiViewRenderer renderer, IModel model) {
		super(id, renderer, model);
	
		// Created before the tabbed panel is built, so any tab panel made from then on can
		// register.
		observers = new ArrayList<>();
				
		JQTabbedPanel tabbedPanel = new JQTabbedPanel("views", createTabs());
		add(tabbedPanel);
	}

	protected List<ITab> createTabs() {
		List<ITab> tabs = new ArrayList<>();
		// Tabs follow the renderer's view option order.
		List<MultiViewOption> viewOptions = getRenderer().getViewOptions();
		for (MultiViewOption viewOption: viewOptions)
			tabs.add(new StatusTab(viewOption));
		return tabs;
	}

	@Override
	public void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event) {
		for (AjaxObserver observer: observers)
			observer.onAjaxEvent(target, event);
	}
	
	private class StatusTab implements ITab {
		
		private static final long serialVersionUID = 1L;
		
		private final MultiViewOption option;
		
	    public StatusTab(MultiViewOption option) {
			this.option = option;
		}

	    public Panel getPanel(String panelId) {
	    	AbstractRenderer childRenderer = getRenderer().getChildRenderer();
	    	RendererContext context = new RendererContext();
	    	context.setRenderContentOnly(true);
	    	// The option's data source decides what this tab loads; it may be null when the
	    	// view-option had no data-source child.
	    	context.setLoadingOptions(option.getDataSource());

	    	// Carries this panel's context entries into the child's context, so the child sees the
	    	// same keys as the outer report.
	    	context.getContextMap().putAll(getContext().getContextMap());
    		Panel panel = childRenderer.render(panelId, new Model<Serializable>(context));

    		// A panel is added each time getPanel runs for it.
    		if (panel instanceof AjaxObserver) 
    			observers.add((AjaxObserver) panel);
    		
    		return panel;
	    }

	    /**
	     * Built on each call from the option's current title.
	     */
	    public IModel getTitle() {
	        return new Model<String>(option.getTitle());
	    }

	    public boolean isVisible() {
	        return true;
	    }
	}

}
