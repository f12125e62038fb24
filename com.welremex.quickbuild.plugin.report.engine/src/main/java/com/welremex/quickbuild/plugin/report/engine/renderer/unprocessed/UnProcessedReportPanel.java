/*
 * Renders the unprocessed rows of the default report, one block per row, with the file name, the
 * file content highlighted as XML, and any failure reason. A link points at the log of the build
 * in the context. The rows come through a read-only model, so they are fetched again each time the
 * list renders.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.unprocessed;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

public class UnProcessedReportPanel extends AbstractReportPanel{

	private static final long serialVersionUID = 1L;

	public UnProcessedReportPanel(String id, AbstractRenderer renderer,
			IModel<RendererContext> model) {
		super(id, renderer, model);
		
		add(new AbstractLink("logLink") {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// The href is built at render time from the build in the context, so a build must
				// be present whenever this panel renders.
				tag.put("href", "/build/"+Context.getBuild().getId()+"/log");
			};
		});
		add(new ListView<DataRow>("files", new AbstractReadOnlyModel<List<DataRow>>() {

			private static final long serialVersionUID = 1L;

			@Override
			public List<DataRow> getObject() {
				// Calling getRows here instead of in the constructor means each render sees the
				// rows as they are then.
				return getDefaultReport().getRows();
			}
		}) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<DataRow> item) {
				DataRow row = item.getModelObject();
				item.add(new Label("fileName", row.getValueAsString("FILE_NAME")));
				
				String content = row.getValueAsString("CONTENT");
				
				// The content is split on newlines so that its length can be capped by line count
				// rather than by characters.
				String[] list = Iterables.toArray(Splitter.on('\n').split(content), String.class);
				boolean toolong = list.length>1000;
				// With 2500 lines, toolong is true, the first 1000 lines are kept and rejoined,
				// and the "toolong" marker is shown.
				if(toolong){
					list = (String[]) ArrayUtils.subarray(list, 0, 1000);
					content = Joiner.on('\n').join(list);
				}
				
				content = ReportHelper.renderSource(content, "xml");
				
				item.add(new WebMarkupContainer("toolong").setVisible(toolong));
				// Escaping is off because renderSource returns markup that must reach the page as
				// HTML.
				item.add(new Label("content", content).setEscapeModelStrings(false));
			
				String reason = row.getValueAsString("REASON");
				
				// StringUtils.isBlank is true for null, empty and whitespace-only reasons, and any
				// of these hides the label.
				item.add(new Label("failedReason", reason).setVisible(!StringUtils.isBlank(reason)));
			}
		});
	}
}
