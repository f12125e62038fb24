/*
 * Wicket panel that shows a renderer's quick information for one build: a title from the renderer,
 * followed by one section per report set of that build. The report-set list comes from a
 * detachable model that keeps only the build id and looks the build up again on each load. A build
 * that no longer exists yields an empty list. Each section renders the renderer in content-only
 * mode, with the report set and BUILD_ID in its context.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import java.util.Arrays;
import java.util.Collections;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class QuickInfoPanel extends Panel {
	private static final long serialVersionUID = 1L;

	private final AbstractRenderer renderer;
	private final Long buildId;
	
	private class ReportSetsView extends ListView {
		private static final long serialVersionUID = 1L;

		public ReportSetsView(String id, IModel model) {
			super(id, model);
		}

		@Override
		protected void populateItem(ListItem item) {
			RendererContext context = new RendererContext();
			String reportset = item.getDefaultModelObjectAsString();
			
			context.setReportSet(reportset);
			context.put("BUILD_ID", buildId);
			context.setRenderContentOnly(true);
			String title = "";
			// A null report set or the literal DEFAULT is titled Default; any other name is shown
			// as it stands.
			if ((reportset != null) && !"DEFAULT".equals(reportset)) {
				title = reportset;
			} 
			else title = "Default";
			// The subtitle is hidden only for a Default-titled set that is the sole entry. For
			// example, [DEFAULT] hides it, while [DEFAULT, nightly] shows both Default and
			// nightly.
			item.add(new Label("subTitle", title).setVisible(!title.equalsIgnoreCase("Default") || getList().size() > 1));
			item.add(getRenderer().render("content", new Model(context)));
		}
		
	}

	public QuickInfoPanel(String id, final AbstractRenderer renderer, final Long buildId) {
		super(id);
		
		this.renderer = renderer;
		this.buildId = buildId;
		
		add(new Label("title", renderer.getTitle()));
		add(new ReportSetsView("reportsets", new LoadableDetachableModel(){

			private static final long serialVersionUID = 1L;

			@Override
			public Object load() {
				ReportCategory category = getRenderer().getCategory();
				// The build is fetched by id on each load, so the panel holds no Build object
				// between requests.
				Build build = Quickbuild.getInstance(BuildManager.class).get(buildId);
				if (build == null) return Collections.emptyList();
				
				String[] reportsets = category.getBuildReportSets(build);
				return Arrays.asList(reportsets);
			}
			
		}));
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}
	
}
