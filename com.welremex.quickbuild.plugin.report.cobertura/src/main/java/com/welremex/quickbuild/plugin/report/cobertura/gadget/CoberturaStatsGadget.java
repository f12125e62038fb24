/*
 * Supplies a line-chart gadget for Cobertura statistics of single builds. createRenderer returns a
 * Cobertura statistics renderer in simple mode. getIndicators is re-declared only to attach editor
 * metadata, with its choices supplied by getAvailableIndicators.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.cobertura.renderer.CoberturaStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Cobertura Stats", category="Code Coverage Statistics")
public class CoberturaStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new CoberturaStatsRenderer(ReportHelper.getCategory(CoberturaPlugin.class));
		// Simple mode is set here, so the base gadget never gets a renderer in full mode.
		r.setSimpleMode(true);
		
		return r;
	}
	
	@Override
	protected void configureRendererContext(RendererContext rc) {
		super.configureRendererContext(rc);
	}
	
	/**
	 * The value itself comes from the parent; this override adds the editor label and order, the
	 * choice list, and the rule that at least one indicator must be picked.
	 */
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}
	
	
	/**
	 * Offers six indicator names. The ChoiceProvider annotation refers to this method by its name
	 * as a string, so renaming it means updating that string too.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Packages", "Classes", "Methods", "Line Coverage", "Branch Coverage", "Complexity");
	}
}
