package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * A configuration gadget showing the aggregated report of one or more aggregations of the
 * configuration, each page of the gadget showing one aggregation. Only aggregations the subclass
 * accepts are offered; with none picked, every enabled accepted aggregation holding data is shown.
 */
public abstract class AggregatedReportGadget extends ReportStatisticsGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the aggregation is one whose reports this gadget shows, e.g. of the plugin's
	 * aggregator class.
	 */
	protected abstract boolean isValidAggregation(Aggregation aggregation);

	@Override
	protected abstract AbstractRenderer createRenderer();

	/**
	 * The names of the aggregations to show, kept as the gadget's report sets.
	 */
	@Override
	@Editable(name="Aggregations", description="Specify the aggregations you want to display. " 
			+ "Leave empty to display all aggregations")
	@ChoiceProvider("getAvailableAggregations")
	public List<String> getReportsets() {
		return super.getReportsets();
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableAggregations(Class<?> clazz) {
		List<String> available = new ArrayList<String>();
		Configuration configuration = guessConfiguration();
		if (configuration != null) {
			try {
				AggregatedReportGadget gadget = (AggregatedReportGadget) clazz.newInstance();
				available.addAll(gadget.getValidAggregationNames(configuration));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		return available;
	}

	/**
	 * Names of the enabled aggregations of the configuration this gadget accepts.
	 */
	protected List<String> getValidAggregationNames(Configuration configuration) {
		List<String> names = new ArrayList<String>();
		for (Aggregation each: configuration.findAggregations()) {
			if (each.isEnabled() && isValidAggregation(each))
				names.add(each.getName());
		}
		return names;
	}

	@Override
	protected Panel renderBodyForConfiguration(String panelId) {
		checkPermission();

		Configuration configuration = Context.getConfiguration();
		List<String> withData = Arrays.asList(getRenderer().getCategory().getReportSetsOfAggregation(configuration));
		List<String> names = new ArrayList<String>();
		List<String> candidates = getReportsets().isEmpty() ? getValidAggregationNames(configuration) : getReportsets();
		for (String each: candidates) {
			if (withData.contains(each))
				names.add(each);
		}

		if (names.isEmpty()) {
			throw new AccessDeniedException("No aggregated report found for configuration: " 
					+ configuration.getPathName());
		}

		RendererContext rc = new RendererContext();
		rc.setConfiguration(configuration);
		configureRendererContext(rc);
		return createGadgetPanel(panelId, names.toArray(new String[names.size()]), Model.of(rc));
	}

}
