/*
 * Shows one group of metrics with a header and a content area below it. The header holds the group
 * name and a row of chart-type buttons; the content area is either a color table or a chart. The
 * setting model is the panel's default model and is shared with the buttons. A click writes the
 * chosen type both to the chartType field and to the setting, then rebuilds the content and
 * repaints the whole panel through Ajax. The data model is handed down to whichever content panel
 * is built.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.web.MeasurementHelper;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting.ChartType;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * {@link MetricGroupPanel} aggregates a set of Metrics under the same top 
 *  category like "CPU", "Memory" etc
 * <p> 
 * Extend classes may override {@link #getSectionName()} to change the name of the Top Category.
 * Also override {@link #isShowPercentValue()} to specify whether the value of the metrics should be 
 * displayed in percentage text in the table view. 
 */
public class MetricGroupPanel extends Panel {
	
	private final String groupId;
	
	/**
	 * Protected and settable, so callers or subclasses can preset a type before initialization; if
	 * it is still null at onInitialize, it is read from the chart setting.
	 */
	protected ChartType chartType;
	
	private IModel<MetricsChartData> dataModel;

	public MetricGroupPanel(String id, String groupId, IModel<MetricsChartSetting> settingModel, IModel<MetricsChartData> dataModel) {
		super(id, settingModel);
		setOutputMarkupId(true);
		this.groupId = groupId;
		this.dataModel = dataModel;
	}

	private MetricsChartSetting getChartSetting() {
		return (MetricsChartSetting) getDefaultModelObject();
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		// Must run before createContent, whose switch on chartType would throw on a null enum.
		if (chartType == null)
			chartType = getChartSetting().getChartType();
		
		add(createHeadSpan("span"));
		add(createContent("content"));
	}
	
	protected Component createHeadSpan(String id) {
		
		WebMarkupContainer span = new WebMarkupContainer(id);
		// The whole header is hidden when the setting turns off group controls, and the name label
		// is also hidden when the section name is null or empty.
		span.setVisibilityAllowed(getChartSetting().isShowMetricGroupControls());
	
		span.add(new Label("name", getSectionName()).setVisibilityAllowed(!Strings.isNullOrEmpty(getSectionName())));
		span.add(new Loop("btns", new AbstractReadOnlyModel<Integer>() {

			@Override
			public Integer getObject() {
				return getChartTypes().length;
			}
			
		}) {

			@Override
			protected void populateItem(LoopItem item) {
				
				final ChartType type = getChartTypes()[item.getIndex()];
				AjaxLink<?> link;
				item.add(link = new AjaxLink<Void>("btn") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// Clicking the button of the type already shown does nothing, which avoids
						// a needless rebuild.
						if (type == chartType)
							return;
						
						chartType = type;
						getChartSetting().setChartTypes(type);
						onChartSettingChanged(target);
					}
					
				});
				
				link.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						// This is read on each render, so after a switch the new button gets
						// "checked" and the old one loses it once the panel repaints.
						return type == chartType? "checked": "";
					}
					
				}));
				
				link.add(new WebMarkupContainer("icon").add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						// For example, ChartType.AREA yields the class "icon-chart-area".
						return "icon-chart-" + type.name().toLowerCase();
					}
					
				})));
			}
			
		}.setVisibilityAllowed(isShowChartButtons()));
		
		return span;
	}
	
	protected boolean isShowChartButtons() {
		return getChartSetting().isShowChartButtons();
	}

	protected Component createContent(String id) {
		// TABLE builds a color table with the time format and percent flag; LINE and AREA both
		// fall to the default branch and build a chart panel at the setting's chart width.
		switch (chartType) {
		case TABLE:
			return new MetricsColorTablePanel(id, dataModel, getTimeFormatPattern(), isShowPercentValue());

		default:
			return new MetricsChartPanel(id, dataModel, chartType, getChartSetting().getChartWidth());
		}
	}
	
	private String getTimeFormatPattern() {
		return MeasurementHelper.getTimeFormatPattern(getChartSetting().getTimespan(), 
				getChartSetting().isShowDetails());
	}

	protected boolean isShowPercentValue() {
		return true;
	}
	
	private void onChartSettingChanged(AjaxRequestTarget target) {
		// addOrReplace swaps the old content for one built with the new chartType; repainting this
		// panel, whose markup id is output, refreshes both the content and the button states.
		addOrReplace(createContent("content"));
		target.add(this);
	}
	
	protected String getSectionName() {
		return MetricMetaRegistry.instance.getCategory(groupId).getName();
	}
	
	private ChartType[] getChartTypes() {
		return new ChartType[] { ChartType.TABLE, ChartType.LINE, ChartType.AREA };
	}

	public ChartType getChartType() {
		return chartType;
	}

	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
	}

	@Override
	public void onDetach() {
		// The data model is held in a field rather than as this panel's default model, so it is
		// detached here alongside the panel.
		if (dataModel != null)
			dataModel.detach();
		super.onDetach();
	}
	
}
