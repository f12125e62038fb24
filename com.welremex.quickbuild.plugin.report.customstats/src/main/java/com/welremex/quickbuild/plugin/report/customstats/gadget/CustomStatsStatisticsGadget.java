/*
 * Line chart of one custom statistics category's indicators. createRenderer resolves the chosen
 * category definition and builds its statistics renderer in simple mode. The Indicators choices
 * pool the titles of every defined category, and the chart draws those the renderer has items for.
 */
package com.welremex.quickbuild.plugin.report.customstats.gadget;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.DataColumnDef;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsStatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Line chart of indicators of one custom statistics category over the builds of a configuration.
 */
@Editable(name="Custom Statistics Chart", category="Configuration and Build")
public class CustomStatsStatisticsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	private String categoryName;

	@Editable(name="Statistics Category", order=100)
	@ChoiceProvider("getCategoryNames")
	@NotEmpty
	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	@SuppressWarnings("unused")
	private static List<String> getCategoryNames() {
		return PluginSetting.getCategoryNames();
	}

	@Override
	protected StatisticsRenderer createRenderer() {
		// The category definition, not just the report category, is needed because the renderer
		// builds one item per column; toCategory supplies the report category.
		CustomStatsCategory def = PluginSetting.getCategoryDefByName(categoryName);
		if (def == null)
			throw new QuickbuildException("Custom statistics category '" + categoryName + "' is not defined.");
		CustomStatsStatisticsRenderer renderer = new CustomStatsStatisticsRenderer(def, def.toCategory());
		// In simple mode CustomStatsStatisticsRenderer.createReportPanel returns a
		// SimpleStatisticsPanel.
		renderer.setSimpleMode(true);
		return renderer;
	}

	/**
	 * The display names of the indicators of every defined category; the chart shows those of the
	 * chosen category.
	 */
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		// Titles keep their first-seen order across categories. Example: columns "cpu" shown as
		// "CPU" in A, and "mem" with no display name plus another "CPU" in B, give [CPU, mem].
		List<String> indicators = Lists.newArrayList();
		for (String name : PluginSetting.getCategoryNames()) {
			for (DataColumnDef each : PluginSetting.getCategoryDefByName(name).getColumns()) {
				// The same fallback the renderer uses for item titles, so the choices match the
				// chart items.
				String title = Strings.isNullOrEmpty(each.getDisplayName()) ? each.getColumnName() : each.getDisplayName();
				// Removes duplicate titles shared by several categories; the check is linear,
				// which suits short lists.
				if (!indicators.contains(title))
					indicators.add(title);
			}
		}
		return indicators;
	}
}
