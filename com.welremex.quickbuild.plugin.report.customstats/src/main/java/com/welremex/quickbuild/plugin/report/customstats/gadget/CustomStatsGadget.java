/*
 * Dashboard gadget that shows one custom statistics category's summary for a build. The user picks
 * the category by name from the defined categories. createRenderer then resolves that name and
 * builds a summary renderer in DASHBOARD mode.
 */
package com.welremex.quickbuild.plugin.report.customstats.gadget;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsSummaryRenderer;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The indicator values a build collected for one custom statistics category.
 */
@Editable(name="Custom Statistics", category="Configuration and Build")
public class CustomStatsGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the name is stored, so the gadget follows whatever category currently has that name.
	 */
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
	protected AbstractRenderer createRenderer() {
		// Resolved on every call. If the category was renamed or removed after the gadget was set
		// up, this throws QuickbuildException instead of rendering.
		ReportCategory category = PluginSetting.getCategoryByName(categoryName);
		if (category == null)
			throw new QuickbuildException("Custom statistics category '" + categoryName + "' is not defined.");
		CustomStatsSummaryRenderer renderer = new CustomStatsSummaryRenderer(category);
		// DASHBOARD mode sets it apart from the BUILD mode used for the build tab.
		renderer.setMode(RendererMode.DASHBOARD);
		return renderer;
	}
}
