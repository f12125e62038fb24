/*
 * Wicket panel that shows a category's summary for the current build. It draws a title link, then
 * one entry per report set of the build. For each report set it either hands off to a nested
 * summary renderer's panel, or loads the first row of that report set's data and feeds it, with
 * build and category values, into the renderer's template. The result is inserted as raw markup.
 * The build always comes from Context, and the report sets are looked up again on each request
 * through a detachable model.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.summary;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.VelocityUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class ReportSummaryPanel extends Panel {

	private static final long serialVersionUID = 1L;

	ReportSummaryRenderer renderer;

	public ReportSummaryPanel(String id, final ReportSummaryRenderer renderer, IModel<RendererContext> model) {
		super(id, model);
		
		this.renderer = renderer;

		AbstractLink titleLink = new AbstractLink("titleLink") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// The href is built by hand from the build id and the category name passed through
				// Tab.title2id.
				tag.put("href", "/build/"+getBuild().getId()+"/" + Tab.title2id(renderer.getCategory().getName()));
			}
			
		};
		titleLink.add(new Label("title", renderer.getTitle()));
		add(titleLink);

		// LoadableDetachableModel calls load again after each detach, so the report set list
		// follows the build at render time.
		add(new ListView<String>("reportsets", new LoadableDetachableModel<List<String>>(){
			private static final long serialVersionUID = 1L;

			@Override
			protected List<String> load() {
				Build build = ReportSummaryPanel.this.getBuild();
				
				ReportCategory category = renderer.getCategory();
				return Lists.newArrayList(category.getReportSetsOfBuild(build));
			}
			
		}) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<String> item) {
				String reportset = item.getModelObject();
				int size = getList().size();
				Component subTitle;
				// The subtitle is hidden only when there is exactly one report set and it is named
				// DEFAULT in any letter case; with two sets, both names are shown.
				if(size==1 && "DEFAULT".equalsIgnoreCase(reportset)){
					subTitle = new WebMarkupContainer("reportset").setVisible(false);					
				}else{
					subTitle = new Label("reportset", reportset);
				}
				item.add(subTitle);

				Build build = getBuild();

				AbstractRenderer summaryRenderer = renderer.getSummaryRenderer();
				
				// Without a nested renderer, the template path is used; with one, the nested
				// renderer's panel fills the content slot.
				if(summaryRenderer==null){
					Map<String, Object> context = getReportStats(build, reportset);
					// An empty map means the report has no rows; the content and the subtitle are
					// both hidden so the entry shows nothing.
					if (context.isEmpty()){
						item.add(new WebMarkupContainer("content").setVisible(false));
						subTitle.setVisible(false);
					} else {
						// These puts overwrite any report column with the same name, such as a
						// column called "build". This needs the mutable HashMap from
						// getReportStats; the immutable empty map never reaches here.
						context.put("BUILD_ID", build.getId());
						context.put("REPORT_SET", reportset);
						context.put("build", build);
						context.put("utils", ReportUtils.getInstance());
						context.put("category", renderer.getCategory());
	
						String content = VelocityUtils.evalTemplate(renderer.getTemplate(), context);
						
						// Escaping is turned off, so the template output is written to the page as
						// markup rather than as text.
						item.add(new Label("content", content).setEscapeModelStrings(false));
					} 
				} else {
					// A fresh RendererContext is built from the panel's context and given this
					// entry's report set, so the nested panel sees only that set.
					RendererContext rc = new RendererContext(getContext());
					rc.setReportSet(reportset);
					
					item.add(summaryRenderer.createReportPanel("content", Model.of(rc)));
				}
			}
		});
	}

	/**
	 * Loads the report stored for this build and report set through the renderer's data source.
	 * Only the first row is used: the map holds that row under "currentRow" plus one entry per
	 * column name with that row's value. An empty report gives an empty immutable map.
	 */
	protected Map<String, Object> getReportStats(Build build, String reportset) {
		ReportCategory category = renderer.getCategory();
		File dbDir = category.getReportDirOfBuild(build, reportset);
		
		DataReport report = category.loadReport(dbDir, renderer.getDataSource());
		if (report.isEmpty()) {
			return Collections.emptyMap();
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			DataRow row = report.getRow(0);
			map.put("currentRow", row);
			
			for (DataColumn each : report.getMeta().getColumns()) 
				map.put(each.getColumnName(), row.getValue(each.getColumnName()));
			
			return map;
		}
	}

	protected Build getBuild() {
		return Context.getBuild();
	}

	protected RendererContext getContext() {
		// The panel's default model is the RendererContext passed to the constructor, so this cast
		// relies on that model.
		return (RendererContext) getDefaultModelObject();
	}
}
