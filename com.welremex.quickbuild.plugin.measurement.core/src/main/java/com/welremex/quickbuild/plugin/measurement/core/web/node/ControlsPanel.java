/*
 * Builds the toolbar that edits the parent MeasurementPanel's MetricsChartSetting: time-period
 * buttons, primary and secondary metric-group menus, a link to drop the second group, chart-type
 * buttons and a details toggle. Every model reads the setting from the parent on demand, so
 * labels, highlights and visibility follow its current state on each render. Every click handler
 * changes the setting and then calls onChartSettingChanged. That call re-renders this panel over
 * Ajax and broadcasts ChartSettingChanged through the parent so other components can refresh. The
 * secondary selector and the remove link only appear once a primary or second group respectively
 * is chosen.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.alert.engine.web.components.TimeSpanButtonGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting.ChartType;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MenuItems;
import com.welremex.quickbuild.plugin.measurement.core.web.event.ChartSettingChanged;
import com.welremex.quickbuild.plugin.report.engine.web.AjaxTextLink;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

@SuppressWarnings("serial")
class ControlsPanel extends Panel {

	/**
	 * No setting is copied here; every read goes through the parent, so changes made elsewhere are
	 * seen on the next render.
	 */
	final MeasurementPanel parentPanel;
	
	public ControlsPanel(String id, MeasurementPanel parent) {
		super(id);
		this.parentPanel = parent;
		// A markup id is required for onChartSettingChanged to add this panel to the Ajax target.
		setOutputMarkupId(true);
	}

	private MetricsChartSetting getChartSetting() {
		return parentPanel.getChartSetting();
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(newPeriodButtons("periods"));

		// Show primary metric selector
		WebMarkupContainer primary = new WebMarkupContainer("primaryMetric");
		add(primary);
		primary.add(new Label("primaryName", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				String primaryGroup = getChartSetting().getPrimaryGroup();
				// An empty primary group is the state the "All Metrics" menu entry produces by
				// setting null.
				if (Strings.isNullOrEmpty(primaryGroup))
					return "All Metrics";
				
				// The id is expected to be registered; the returned category is dereferenced
				// without a null check.
				MetricCategory group = MetricMetaRegistry.instance.getCategory(primaryGroup);
				return group.getName();
			}
		}));
		primary.add(new MenuBehavior() {

			@Override
			protected List<MenuItem> getMenuItems() {
				// Passing true puts an "All Metrics" entry and a separator above the groups.
				return getMetricMenuItems(true);
			}
		});
		
		// Show second metric selector (if primary is already selected)
		WebMarkupContainer secondary = new WebMarkupContainer("secondaryMetric") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisibilityAllowed(!Strings.isNullOrEmpty(getChartSetting().getPrimaryGroup()));
			}
		};
		add(secondary);
		// Whether the secondary selector is shown is re-checked on every render from the
		// current primary group.
		boolean visible = !Strings.isNullOrEmpty(getChartSetting().getPrimaryGroup());
		secondary.setVisibilityAllowed(visible);
		{
			secondary.add(new Label("secondaryName", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					String secondGroup = getChartSetting().getSecondGroup();
					if (Strings.isNullOrEmpty(secondGroup))
						return "select a metric";
					
					MetricCategory group = MetricMetaRegistry.instance.getCategory(secondGroup);
					return group.getName();
				}
			}));
			secondary.add(new MenuBehavior() {

				@Override
				protected List<MenuItem> getMenuItems() {
					return getMetricMenuItems(false);
				}
			});
		}

		// Remove second metric
		add(new AjaxLink<Void>("removeSecond") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Clearing the second group also hides this link and the secondary label on the
				// next render.
				getChartSetting().setSecondGroup(null);
				onChartSettingChanged(target);
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisibilityAllowed(!Strings.isNullOrEmpty(getChartSetting().getSecondGroup()));
			}
			
		});

		// Show chart type selectors
		add(newChartTypeButtons());
		
		// Show/hide details
		add(new AjaxLink<Void>("detailed") {
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				getChartSetting().setShowDetails(!getChartSetting().isShowDetails());
				onChartSettingChanged(target);
			}
			
			@Override
			protected void onConfigure() {
				// Compares enum declaration order, so the toggle shows for LAST_DAY and for every
				// TimeSpan declared after it.
				setVisibilityAllowed(getChartSetting().getTimespan().ordinal() >= TimeSpan.LAST_DAY.ordinal());
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getChartSetting().isShowDetails() ? "checked" : "";
			}
		})));
	}

	/**
	 * Both the loop count and populateItem index into this same order, so item 1 is always LINE.
	 */
	private ChartType[] getChartTypes() {
		return new ChartType[] {ChartType.TABLE, ChartType.LINE, ChartType.AREA};
	}
	
	private Component newChartTypeButtons() {
		return new Loop("chartTypes", new AbstractReadOnlyModel<Integer>() {

			@Override
			public Integer getObject() {
				return getChartTypes().length;
			}
		}) {

			@Override
			protected void populateItem(LoopItem item) {
				// The type is captured as final so each button's handlers and models refer to
				// their own type.
				final ChartType type = getChartTypes()[item.getIndex()];
				AjaxLink<?> link = new AjaxLink<Void>("btn") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						getChartSetting().setChartTypes(type);
						onChartSettingChanged(target);
					}
				};
				link.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						return type == getChartSetting().getChartType() ? "checked" : "";
					}
				}));
				// The lower-cased enum name serves both as tooltip and icon suffix, so LINE gives
				// title "line" and class "icon-chart-line".
				link.add(AttributeModifier.replace("title", type.name().toLowerCase()));
				
				link.add(new WebMarkupContainer("icon").add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						return "icon-chart-" + type.name().toLowerCase();
					}
				})));
				
				item.add(link);
			}
		};
	}

	/**
	 * The list is rebuilt on each menu request, so groups added to the parent later appear without
	 * reloading the panel.
	 */
	private List<MenuItem> getMetricMenuItems(boolean forPrimary) {
		List<MenuItem> list = Lists.newArrayList();
		if (forPrimary) {
			list.add(new MenuItem() {
	
				@Override
				public Component render(String componentId) {
					return new AjaxTextLink(componentId, "All Metrics") {
	
						@Override
						public void onClick(AjaxRequestTarget target) {
							getChartSetting().setPrimaryGroup(null);
							onChartSettingChanged(target);
						}
					};
				}
			});
			list.add(MenuItems.separator());
		}
		
		List<MetricCategory> groups = parentPanel.getAllGroups();
		// The parent's list is copied before sorting so its own order is left unchanged.
		List<MetricCategory> sorted = Lists.newArrayList(groups);
		Collections.sort(sorted);
		
		for (MetricCategory each: sorted)
			list.add(new MetricGroupMenu(each, forPrimary));
		
		return list;
	}
	
	/**
	 * One menu entry per group; forPrimary decides whether a click sets the primary or the second
	 * group.
	 */
	private class MetricGroupMenu extends MenuItem {
		
		final MetricCategory group;
		final boolean forPrimary;
		
		MetricGroupMenu(MetricCategory group, boolean forPrimary) {
			this.group = group;
			this.forPrimary = forPrimary;
		}
		
		@Override
		public Component render(String componentId) {
			// The fragment markup "menuFrag" is looked up in this panel's markup, hence
			// ControlsPanel.this as the container.
			Fragment frag = new Fragment(componentId, "menuFrag", ControlsPanel.this);
			AjaxLink<?> link = new AjaxLink<Void>("link") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					if (forPrimary)
						getChartSetting().setPrimaryGroup(group.getId());
					else
						getChartSetting().setSecondGroup(group.getId());
					onChartSettingChanged(target);
				}
			};
			frag.add(link);
			link.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					return isSelected() ? "selected" : "";
				}
			}));
			
			WebMarkupContainer icon = new WebMarkupContainer("icon");
			link.add(icon);
			icon.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					return isSelected() ? "icon-ok" : "icon-null";
				}
			}));
			link.add(new Label("label", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					return group.getName();
				}
			}));
			return frag;
		}
		
		private boolean isSelected() {
			// A group counts as selected if it is either the primary or the second group, so both
			// menus tick both chosen groups.
			return Objects.equal(getChartSetting().getPrimaryGroup(), group.getId()) 
					|| Objects.equal(getChartSetting().getSecondGroup(), group.getId());
		}
	}
	
	static final TimeSpan[]  PERIODS = new TimeSpan[] {  
		TimeSpan.LAST_HOUR, 
		TimeSpan.LAST_2_HOURS, 
		TimeSpan.LAST_4_HOURS, 
		TimeSpan.LAST_DAY, 
		TimeSpan.LAST_WEEK, 
		TimeSpan.LAST_MONTH 
	};
	
	protected Component newPeriodButtons(String id) {
		// The current timespan is read once here to preselect a button; later changes come back
		// through onTimeSpanChanged.
		return new TimeSpanButtonGroup(id, getChartSetting().getTimespan()) {

			@Override
			protected void onTimeSpanChanged(AjaxRequestTarget target, TimeSpan timespan) {
				getChartSetting().setTimespan(timespan);
				onChartSettingChanged(target);
			}
		};
	}

	private void onChartSettingChanged(AjaxRequestTarget target) {
		// The panel is added to the target before the broadcast, so listeners can add their own
		// components to the same Ajax response. Broadcast.BREADTH delivers the event to the parent
		// first and then to its children level by level.
		target.add(ControlsPanel.this);
		send(parentPanel, Broadcast.BREADTH, new ChartSettingChanged(target));
	}

}
