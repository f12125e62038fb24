/*
 * Lists every enabled aggregation of the current configuration whose report table has rows, and
 * renders one report panel per aggregation inside a lazily loaded section. The aggregation names
 * are computed by namesModel and detached in onDetach, so they are recomputed at most once per
 * request. The header holds a title link to a statistics page tab and a manual refresh link. A
 * refresh behavior compares each aggregation's database file time with the last refresh time. When
 * no aggregation qualifies, the panel hides itself and builds none of its children.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.LazyLoadPanel;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.io.IOUtils;
import org.apache.wicket.util.template.PackageTextTemplate;
import org.apache.wicket.util.visit.IVisit;

public class DefaultAggregationPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final AbstractRenderer renderer;
	
	private WebMarkupContainer container;
	
	/**
	 * Tab passed to the statistics page; when it is null or empty, the title link is disabled.
	 */
	private String toTab;

	public DefaultAggregationPanel(String id, AbstractRenderer renderer, String toTab) {
		super(id);

		this.renderer = renderer;
		this.toTab = toTab;
		
		// Assigned here because the final field is declared further down; the model must exist
		// before onInitialize reads it.
		namesModel = new LoadableDetachableModel<List<String>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<String> load() {
                return getValidAggregations();
			}
			
		};
	}

	private final IModel<List<String>> namesModel;
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		
		container = new WebMarkupContainer("container") {
			private static final long serialVersionUID = 1L;

			@Override
			public void renderHead(IHeaderResponse response) {
				super.renderHead(response);
				
				// The script template is filled with the container's markup id. getMarkupId(true)
				// creates the id if it is not set yet, and the template is closed even when
				// interpolation fails.
				PackageTextTemplate template = new PackageTextTemplate(DefaultAggregationPanel.class, "aggregation.js");
				try {
					Map<String, String> map = Maps.newHashMap();
					map.put("container", container.getMarkupId(true));
					String script = template.asString(map);
					response.renderOnDomReadyJavaScript(script);
				} finally {
					IOUtils.closeQuietly(template);
				}
			}
		};
		container.setOutputMarkupId(true);
		add(container);
		
		List<String> names = getAggregationNames();
		// Visibility and the children below share the same names list, so a hidden panel never
		// creates the link, content or refresh behavior.
		setVisible(names.size()>0);

		if (names.size() > 0) {
			BookmarkablePageLink<?> link = new BookmarkablePageLink("titleLink", 
					StatisticsPage.class, 
					StatisticsPage.params4(Context.getConfiguration().getId(), new String[] {toTab}));
			container.add(link);
			link.add(new Label("title", getRenderer().getTitle()));
			link.setEnabled(!Strings.isNullOrEmpty(toTab));
			
			container.add(new AjaxLink<Void>("refreshLink") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					// The new content keeps the id "content", so addOrReplace swaps out the old
					// lazy panel and the Ajax target re-renders it.
					Component c = createContent();
					container.addOrReplace(c);
					target.add(c);
				}
				
			});
			
			container.add(createContent());

			container.add(new RefreshBehavior() {
				private static final long serialVersionUID = 1L;

				@Override
		        public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
					ReportCategory category = getRenderer().getCategory();
					
					// Returns false early when the configuration has no aggregation directory for
					// this category, before any per-aggregation lookup.
					File dbDir = category.getCategoryDirOfAggregation(Context.getConfiguration());
					if (!dbDir.exists())
						return false;
					
					List<String> names = getAggregationNames();
					for (String each : names) {
						File reportDir = category.getReportDirOfAggregation(Context.getConfiguration(), each);						
						CategoryDb db = category.getCategoryDb(reportDir);
						File file = db.getDbFile();
						// For example, a file written at 1000 ms after a refresh at 900 ms
						// triggers a refresh; missing files are skipped.
						if (file.exists() && file.lastModified() > lastRefreshDate.getTime())
							return true;
					}
					return false;
		        }
		    });
		}
	}

	Component createContent() {
		// The fragment "sections" comes from this panel's markup, and the names are read only when
		// the lazy component is built.
		return new LazyLoadPanel("content") {
			
			private static final long serialVersionUID = 1L;

			@Override
			public Component getLazyLoadComponent(String markupId) {
				Fragment fragment = new Fragment(markupId, "sections", DefaultAggregationPanel.this);
				fragment.add(new AggregationViewer("repeater", getAggregationNames()));
				return fragment;
			}
		};
	}
	
	protected List<String> getAggregationNames() {
		return namesModel.getObject();
	}
	
    protected List<String> getValidAggregations() {
		Configuration configuration = Context.getConfiguration();
		List<Aggregation> aggregations = configuration.findAggregations();
		List<String> names = Lists.newArrayList();
		// isEnabled is tested first, so the database is opened only for enabled aggregations.
		for (Aggregation each: aggregations) {
			if (each.isEnabled() && isReportSetApplicable(each.getName()))
				names.add(each.getName());
		}
		return names;
	}

	class AggregationViewer extends ListView<String> {

		private static final long serialVersionUID = 1L;

		public AggregationViewer(String id, List<? extends String> list) {
			super(id, list);
		}

		@Override
		protected void populateItem(ListItem<String> item) {
			String reportset = item.getModelObject();
			// The report-set label is shown only when more than one aggregation is listed.
			Component label = new Label("reportset", reportset).setVisible(getList().size()>1);
			item.add(label.setOutputMarkupId(true));
			
			AbstractRenderer renderer = getRenderer();
			// The flag is set on the panel's single renderer, which every list item shares.
			renderer.setIgnoreSessionFilter(true);
			
			// Each item gets its own context carrying its report set, so the shared renderer
			// builds a panel for that aggregation.
			RendererContext rc = new RendererContext();
			rc.setReportSet(reportset);
			item.add(renderer.createReportPanel("content", Model.of(rc)));			
		}
		
	}
	
	static ResourceReference AGGREGATION_JS = new PackageResourceReference(DefaultAggregationPanel.class, "aggregation.js");
	
    protected boolean isReportSetApplicable(String reportset) {
		ReportCategory category = getRenderer().getCategory();
		// Without a report directory the aggregation is rejected without opening any database.
		File dir = category.getReportDirOfAggregation(Context.getConfiguration(), reportset);
		if (!dir.exists())
			return false;
		
		CategoryDb db = category.getCategoryDb(dir);
		// Counts rows in the renderer's report table; an aggregation applies only when the count
		// is above zero.
		SqlBuilder query = SqlBuilder.query().select("count(*)").from(getRenderer().getReportName());
		try {
			db.open(DbStore.Mode.READ_ONLY, "DefaultAggregationPanel::isReportSetApplicable");
			Long count = db.queryForLong(query);
			return count>0;
		} finally {
			// Runs after a failed query too, so the read-only handle is always released.
			db.close();
		}
    }

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (namesModel != null)
			namesModel.detach();
	}
	
}
