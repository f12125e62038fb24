/*
 * Shows a summary of recent test runs: the success rate, the run and failure counts from the first
 * report row, and one block per recent build with its status. The data comes from the statistics
 * directory of the configuration and report set, not from a single build's directory. Components
 * are added in onInitialize, after the report has been loaded. An empty report still adds every
 * component id, with zero values and the block list hidden.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.xunit;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.web.BuildWithInfoPanel;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class LatestStatusPanel extends AbstractReportPanel{

	private static final long serialVersionUID = 1L;
	
	public LatestStatusPanel(String id, LatestStatusRenderer renderer,
			IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
	
		DataReport report = loadDefaultReport();
		if(report.isEmpty()){
			add(new WebMarkupContainer("blocks").setVisible(false));
			add(new Label("successRate", "0%"));
			add(new Label("runs", "0"));
			add(new Label("failures", "0"));
			
		}else{
			// Only the first row is read; the counts and history lists all come from that one row.
			DataRow row = report.getRow(0);
			
			LatestStatusRenderer renderer = (LatestStatusRenderer)getRenderer();
			
			int runs = row.getInt(renderer.getRunsColumn());
			int failures = row.getInt(renderer.getFailuresColumn());
			
			// With 10 runs and 2 failures, divide(8, 10) gives 0.8, which the PERCENT type formats
			// for the label.
			double successRate = MathUtils.divide(runs - failures, runs);
			Label label = new Label("successRate", DataTypes.PERCENT.asString(successRate));
			// The rate is green only when failures is exactly zero; any failure turns it red.
			if (failures == 0) {
				label.add(new AttributeAppender("class", Model.of("green"), " "));
			} else {
				label.add(new AttributeAppender("class", Model.of("red"), " "));
			}
			
			add(label);
			
			add(new Label("runs", String.valueOf(runs)));
			add(new Label("failures", String.valueOf(failures)));

			add(new ListView<Pair<Long, String>>("blocks", getTestStatuses(row)){

				private static final long serialVersionUID = 1L;

				@Override
				protected void populateItem(ListItem<Pair<Long, String>> item) {
					Pair<Long, String> pair = item.getModelObject();
					
					item.add(new BuildWithInfoPanel("build", BuildUtils.getBuildFragment(pair.getFirst())));
					String status = pair.getSecond();
					
					Label label = new Label("status", status);
					// The status class goes on the list item, not the label; "FAILED", for
					// example, becomes class "failed".
					item.add(new AttributeAppender("class", Model.of(status.toLowerCase()), " "));
					item.add(label);
				}
				
			});
		}	
	}
	
	/**
	 * Caps the number of build blocks shown in the history strip.
	 */
	static final int MAX_SIZE = 50;
	
	@SuppressWarnings("unchecked")
	private List<Pair<Long, String>> getTestStatuses(DataRow row){
		List<Long> latestBuilds = (List<Long>) row.getValue("latestBuilds");
		List<String> statuses = (List<String>) row.getValue("latestStatuses");
		
		// Both lists are reversed in place, so the first MAX_SIZE entries taken below are the last
		// ones in the stored order.
		Collections.reverse(latestBuilds);
		Collections.reverse(statuses);
		
		// With 70 builds and 70 statuses, size becomes 50, and the pairs are made from the last 50
		// stored entries, newest stored entry first.
		int size = Math.min(latestBuilds.size(), statuses.size());
		size = Math.max(0, Math.min(size, MAX_SIZE));
		
		List<Pair<Long, String>> result = Lists.newArrayList();
		for(int i=0; i<size; i++){
			Pair<Long, String> pair=new Pair<Long, String>();
			pair.setFirst(latestBuilds.get(i));
			pair.setSecond(statuses.get(i));
			
			result.add(pair);
		}
		return result;
	}
	
	@Override
	public File getDbDir() {
		// Statistics are kept for each configuration and report set, so this directory replaces
		// the per-build one used by default.
		return getRenderer().getCategory().getReportDirOfStats(getConfiguration(), getReportSet());
	}

}
