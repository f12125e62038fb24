/*
 * Builds one dashboard section for each report set of the current build, and each section holds
 * one panel per module of the given renderer. The build and its report sets are read once, when
 * the panel is constructed. For each report set, a fresh RendererContext carrying that set and the
 * build is given to every module through a model. The module panels that come back are grouped
 * into one overview panel per section.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.web.component.dashboardpanel.AbstractDashboardModulePanel;
import com.welremex.quickbuild.web.component.dashboardpanel.DashboardOverviewPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class BuildDashboardPanel extends Panel {
    
    private static final long serialVersionUID = 1L;

    public BuildDashboardPanel(String id, final DashboardRenderer renderer, IModel<?> contextModel) {
        super(id, contextModel);

        Build build = Context.getBuild();
        String[] reportsets = renderer.getCategory().getReportSetsOfBuild(build);
        
        // Overview panels in multiple rows
        add(new ListView<String>("sections", Arrays.asList(reportsets)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void populateItem(ListItem<String> item) {
            	String reportset = item.getModelObject();
                // A new context per section keeps modules in different sections from seeing each
                // other's report set.
                RendererContext context = new RendererContext();
                context.setReportSet(reportset);
                context.setBuild(build);
                
                List<AbstractDashboardModulePanel> panels = new ArrayList<AbstractDashboardModulePanel>();
        		for (DashboardModule module: renderer.getModules()) {
        			// Each module panel renders without its own wrapping tag, and the result is
        			// cast so it fits the typed list passed to the overview panel.
        			panels.add((AbstractDashboardModulePanel) module.createModulePanel(Model.of(context)).setRenderBodyOnly(true));
        		}
        		DashboardOverviewPanel panel = new DashboardOverviewPanel("section", 
        				panels.toArray(new AbstractDashboardModulePanel[panels.size()]));
        		item.add(panel);
            }
            
        }.setRenderBodyOnly(true));
	}
}
