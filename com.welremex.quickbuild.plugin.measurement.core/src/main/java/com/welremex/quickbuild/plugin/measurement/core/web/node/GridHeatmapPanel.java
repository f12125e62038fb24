/*
 * Renders a Wicket heatmap of one metric across grid nodes over a chosen time span. The default
 * model loads measurements on demand, groups them by source address, and builds one time series
 * for each node that passes the current filter. The header controls (metric menu, period links,
 * detail toggle) change the metric, timespan and showDetails fields and then rebuild only the
 * heatmap. Filter changes come from NodeCriteriaChanged events, the "all" link or the breadcrumb
 * remove links. They rebuild both the breadcrumbs and the heatmap, and each rebuild repaints the
 * whole panel through Ajax.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.CpuMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.JvmMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.web.MeasurementHelper;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MetricsColorTablePanel;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteria;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteriaChanged;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;
import com.welremex.quickbuild.plugin.report.engine.web.AjaxTextLink;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.util.TimeUtils;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class GridHeatmapPanel extends Panel {
	/**
	 * Read again on each model load and by the header label, so a menu change takes effect on the
	 * next render without rebuilding the model.
	 */
	private MetricMeta metric;

	private TimeSpan timespan;

	/**
	 * Replaced wholesale by events and the "all" link, but changed in place by breadcrumb removal
	 * and removeInvalid.
	 */
	private NodeCriteria criteria = new NodeCriteria();

	/**
	 * Passed to MeasurementHelper to choose the table type and time format; the toggle for it is
	 * only offered for longer spans.
	 */
	private boolean showDetails;

	public GridHeatmapPanel(String id) {
		this(id, TimeSpan.LAST_HOUR, JvmMetricGroup.MEMORY_USAGE, false);
	}

	public GridHeatmapPanel(String id, TimeSpan timespan, MetricMeta metric,
			boolean showDetails) {
		super(id);
		this.timespan = timespan;
		this.metric = metric;
		this.showDetails = showDetails;
		setOutputMarkupId(true);

		// Because the model is detachable, load runs again after each detach, so a rebuilt heatmap
		// picks up the current metric, span, detail flag and criteria.
		IModel<MetricsChartData> model = new LoadableDetachableModel<MetricsChartData>() {

			@Override
			protected MetricsChartData load() {
				MetricsChartData.Builder builder = MetricsChartData.builder()
						.addMetric(GridHeatmapPanel.this.metric.getMetricName())
						.timespan(getTimeSpan()).tableType(getTableType())
						.interval(getTableType().getInterval()).allowEmptyValue(true);

				List<MeasurementData> measurements = builder.find();
				// Groups rows by source; for example, rows with sources a, b, a give a→[row1,
				// row3] and b→[row2].
				Map<String, List<MeasurementData>> map = Maps.newHashMap();
				for (MeasurementData each : measurements) {
					String source = each.getSource();
					List<MeasurementData> list;
					if (map.containsKey(source)) {
						list = map.get(source);
					} else {
						list = Lists.newArrayList();
						map.put(source, list);
					}
					list.add(each);
				}

				Range<Long> period = getTimeSpan().range();
				// Only the start is rounded by the table interval; the end keeps the raw upper
				// endpoint of the span.
				long beginTime = TimeUtils.roundDownTime(
						period.lowerEndpoint(), getTableType().getInterval());
				long endTime = period.upperEndpoint();

				MetricsChartData data = new MetricsChartData(beginTime, endTime, 
						getTableType().getInterval());
				// Every filtered node gets a series, with an empty list if it has no rows, so
				// nodes without data still appear as rows. Rows whose source matches no filtered
				// node are dropped.
				for (GridNode each : getNodes()) {
					List<MeasurementData> list = map.get(each.getAddress());
					if (list == null) 
						list = Lists.newArrayList();
					data.addMeasurements(
							TimeSeries.Key.of(each.getAddress(), GridHeatmapPanel.this.metric.getMetricName()),
							list, 
							true,
							getTimeSpan().isUpperAlign());
				}
				return data;
			}
		};
		setDefaultModel(model);
	}

	/**
	 * Derived on each call from the current span and detail flag, so the query, the interval and
	 * the chart buckets always agree.
	 */
	private MeasurementDataManager.TableType getTableType() {
		return MeasurementHelper.timespanToTableType(getTimeSpan(), showDetails);
	}

	private List<GridNode> getNodes() {
		// Copies the node list so that removing non-matching nodes leaves the list returned by
		// GridMock untouched; empty criteria keep every node.
		List<GridNode> nodes = Lists.newArrayList(GridMock.getNodes());
		if (criteria.isEmpty())
			return nodes;

		CompositeNodeMatcher matcher = criteria.toNodeMatcher();
		Iterator<GridNode> it = nodes.iterator();
		while (it.hasNext()) {
			GridNode node = it.next();
			if (!matcher.matches(node))
				it.remove();
		}
		return nodes;
	}

	private TimeSpan getTimeSpan() {
		return timespan;
	}

	/**
	 * METAS fills the metric menu and PERIODS fills the period links; the Loop indexes PERIODS by
	 * item position.
	 */
	static List<MetricMeta> METAS = ImmutableList.<MetricMeta> of(
			JvmMetricGroup.MEMORY_USAGE, CpuMetricGroup.TOTAL_USAGE);
	static List<TimeSpan> PERIODS = ImmutableList.<TimeSpan> of(
			TimeSpan.LAST_HOUR, TimeSpan.LAST_2_HOURS, TimeSpan.LAST_4_HOURS,
			TimeSpan.LAST_DAY, TimeSpan.LAST_WEEK, TimeSpan.LAST_MONTH);

	@Override
	protected void onInitialize() {
		super.onInitialize();

		WebMarkupContainer headspan = new WebMarkupContainer("headspan");
		add(headspan);

		createHeadControls(headspan);
		add(createHeatmap());
		add(createBreadcrumbs());

		// Added after createHeadControls, so it shares the headspan container with the header
		// controls.
		headspan.add(new AjaxLink<Void>("searchbtn") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Dialog dialog = new Dialog("Advanced Search") {
					private static final long serialVersionUID = 1L;

					@Override
					protected Component render(String componentId) {
						// The form receives this panel and the same criteria object currently in
						// use.
						return new NodeFilterFormPanel(componentId,
								GridHeatmapPanel.this, criteria, null);
					}

				};
				dialog.dialogClass("search-dlg").width(600).open(target);
			}

		});
	}

	@Override
	public void onEvent(IEvent<?> event) {
		// Only NodeCriteriaChanged payloads are handled; the event's criteria replace the current
		// ones, and its Ajax target is used for the repaint.
		if (event.getPayload() instanceof NodeCriteriaChanged) {
			NodeCriteriaChanged changedEvent = (NodeCriteriaChanged) event
					.getPayload();
			criteria = changedEvent.getCriteria();
			onFilterChanged(changedEvent.getTarget());
		}
	}

	private void onFilterChanged(AjaxRequestTarget target) {
		// Cleaning must happen before the breadcrumbs and heatmap are built, because both read
		// criteria.
		criteria.removeInvalid();
		addOrReplace(createBreadcrumbs());
		addOrReplace(createHeatmap());
		// Repainting the whole panel relies on setOutputMarkupId(true) from the constructor.
		target.add(this);
	}

	private Component createBreadcrumbs() {
		final WebMarkupContainer container = new WebMarkupContainer("breadcrumbs");
		// With no criteria, the container is returned without children and is not allowed to be
		// visible, so its child markup is never rendered.
		if (criteria.isEmpty()) {
			container.setVisibilityAllowed(false);
			return container;
		}

		container.add(new AjaxLink<Void>("allLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				criteria = new NodeCriteria();
				onFilterChanged(target);
			}
			
		});
		
		container.add(new ListView<NodeCriterion>("links", criteria.getCriterions()) {

			@Override
			protected void populateItem(ListItem<NodeCriterion> item) {
				// The index is captured when the item is populated, so removal deletes whichever
				// criterion sits at that position when the link is clicked.
				final int index = item.getIndex();
				if (index == 0) {
					// The first criterion has no leading connective. Each later one is prefixed by
					// the single connective shared by all criteria, for example "A", then "AND B".
					item.add(new Label("connective", "").setVisibilityAllowed(false));
				} else {
					item.add(new Label("connective", criteria.getConnective().name()));
				}
				final NodeCriterion criterion = item.getModelObject();

				item.add(new AjaxLink<Void>("remove") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						criteria.remove(index);
						onFilterChanged(target);
					}
					
				});
				item.add(new Label("filter", criterion.toNodeMatcher().toString()));
			}

		});
		return container;
	}

	protected void createHeadControls(WebMarkupContainer headspan) {
		final WebMarkupContainer link = new WebMarkupContainer("metricLink");
		headspan.add(link);
		// The model reads metric at render time, so the label follows menu selections.
		link.add(new Label("label", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return metric.getFullName();
			}
		}));

		link.add(new MenuBehavior() {

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> lists = Lists.newArrayList();
				for (MetricMeta each : METAS) {
					lists.add(new MetricMenuItem(each));
				}
				return lists;
			}
		});

		headspan.add(new Loop("periods", PERIODS.size()) {
			@Override
			protected void populateItem(LoopItem item) {
				int index = item.getIndex();
				final TimeSpan span = PERIODS.get(index);
				AjaxLink<?> link = new AjaxTextLink("link", span.getDisplayName()) {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// Sets the span first and then rebuilds, so the new model load and the
						// time format both use the new span.
						timespan = span;
						onChartSettingChanged(target);
					}
				};
				link.add(AttributeAppender.append("class",
						new AbstractReadOnlyModel<String>() {

							@Override
							public String getObject() {
								// Compares by identity against the captured constant; the
								// "checked" class moves because the whole panel is repainted.
								return timespan == span ? "checked" : "";
							}
						}));
				item.add(link);

			}
		});

		headspan.add(new AjaxLink<Void>("detailed") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				showDetails = !showDetails;
				onChartSettingChanged(target);
			}

			@Override
			protected void onConfigure() {
				// Relies on the declaration order of TimeSpan constants: the toggle shows only for
				// spans declared at or after LAST_DAY.
				setVisibilityAllowed(getTimeSpan().ordinal() >= TimeSpan.LAST_DAY
						.ordinal());
			}
		}.add(AttributeAppender.append("class",
				new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						return showDetails ? "checked" : "";
					}
				})));
	}

	/**
	 * One entry per metric in METAS. Both its click handler and its selection check compare
	 * against the panel's current metric.
	 */
	private class MetricMenuItem extends MenuItem {

		final MetricMeta meta;

		MetricMenuItem(MetricMeta meta) {
			this.meta = meta;
		}

		@Override
		public Component render(String componentId) {
			return new MetricLinkPanel(componentId, meta) {

				@Override
				protected AjaxLink<?> createLink(String id) {
					return new AjaxLink<Void>(id) {

						@Override
						public void onClick(AjaxRequestTarget target) {
							// Clicking the metric already shown returns early and skips the
							// rebuild.
							if (Objects.equal(metric, MetricMenuItem.this.meta))
								return;
							metric = MetricMenuItem.this.meta;
							onChartSettingChanged(target);
						}

					};
				}

				@Override
				protected boolean isSelected() {
					return Objects.equal(metric, MetricMenuItem.this.meta);
				}
			};
		}
	}

	private Component createHeatmap() {
		// getNodes is called here only to choose the empty fragment; the model load filters the
		// nodes again itself.
		List<GridNode> nodes = getNodes();
		if (nodes.isEmpty())
			return new Fragment("heats", "notfound", this);

		// Shares the panel's default model, so the table and load stay tied to the fields above.
		MetricsColorTablePanel panel = new MetricsColorTablePanel("heats",
				(IModel<MetricsChartData>) getDefaultModel(),
				MeasurementHelper.getTimeFormatPattern(getTimeSpan(), showDetails),
				false) {

			@Override
			protected Component createNameComponent(String id, int idx) {
				// Row names are node addresses because of the SOURCE name column type. Each name
				// links to GridPage with that address as the active_nodes parameter.
				final String address = getNameLabel(idx);
				return new LinkPanel(id, address, true) {
					@Override
					protected AbstractLink createLink(String id) {
						return new BookmarkablePageLink(id, GridPage.class,
								GridPage.params4(new String[]{"active_nodes", address}));
					}
				};
			}

		};
		panel.setNameColumnType(MetricsColorTablePanel.NameColumnType.SOURCE);
		// Marks the table with the span's alignment, matching the upper-align flag passed to
		// addMeasurements.
		panel.add(AttributeAppender.append("class",
				getTimeSpan().isUpperAlign() ? "upper-align" : "lower-align"));

		return panel;
	}

	private void onChartSettingChanged(AjaxRequestTarget target) {
		// The breadcrumbs are left as they are because criteria do not change here. The whole
		// panel is still repainted so that the checked classes and the detail toggle's visibility
		// refresh.
		addOrReplace(createHeatmap());
		target.add(this);
	}

}
