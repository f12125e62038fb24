/*
 * Builds the active-nodes section as three tabs: an overview table, a heatmap and build
 * measurements. The tab to select is taken from the page's indexed parameter at position 1, after
 * ParamSpec decoding. Each tab link is a bookmarkable link to GridPage that carries "active_nodes"
 * and the tab id. Switching tabs therefore starts a new page request, and this panel then reads
 * the chosen tab from the URL again.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.measurement.core.web.ParamSpec;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class OverviewPanel extends Panel {

	public OverviewPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		PageParameters params = getPage().getPageParameters();
    	
    	// This decoded value is passed to the TabbedPanel as the selected tab. It must match one
    	// of the tab ids defined below.
    	String subTab = ParamSpec.decode(params.get(1).toString());
    	
    	List<Tab> tabs = Lists.newArrayList();
        tabs.add(new Tab("overview", "Overview") {

            @Override
            public Panel getPanel(String panelId, Map<String, String> paramsMap) {
                return new ActiveNodesTablePanel(panelId);
            }

        });
        
        tabs.add(new Tab("heatmap", "Heatmap") {

            @Override
            public Panel getPanel(String panelId, Map<String, String> paramsMap) {
                return new GridHeatmapPanel(panelId);
            }

        });
        
        tabs.add(new Tab("build_measurements", "Build Measurements") {

            @Override
            public Panel getPanel(String panelId, Map<String, String> paramsMap) {
                return new BuildMetricsPanel(panelId);
            }

        });
        
        add(new TabbedPanel("tabs", tabs, subTab) {

            @Override
            protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
            	// Only the first id in the array is used to build the link.
            	String tabId = tabIds[0];
                return new BookmarkablePageLink<Object>(linkId, GridPage.class, GridPage.params4(
                        new String[]{"active_nodes", tabId}));
            }

        });
	}
}
