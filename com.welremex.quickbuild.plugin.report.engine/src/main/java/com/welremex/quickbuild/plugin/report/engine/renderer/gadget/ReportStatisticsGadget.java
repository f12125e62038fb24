/*
 * Shows statistics reports for one configuration as a dashboard gadget, using a renderer that a
 * subclass supplies through createRenderer. getRenderer creates that renderer lazily.
 * renderBodyForConfiguration first checks permission by the renderer's category name. It then
 * works out which report sets to show and passes them, with a fresh RendererContext, to a
 * GadgetPanel at 200 sets per page. When a configuration is in context, the header becomes a link
 * to that configuration's statistics tab for the same category.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.ConfigurationBasedGadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class ReportStatisticsGadget extends ConfigurationBasedGadget {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Selected report set names; if they join to an empty string, renderBodyForConfiguration shows
	 * every report set of the category's statistics instead.
	 */
	private List<String> reportsets = new ArrayList<String>();
	
	/**
	 * Transient, so it is not serialized with the gadget; getRenderer rebuilds it whenever it is
	 * null, as after deserialization.
	 */
	private transient AbstractRenderer renderer;
	
	/**
	 * Called only from getRenderer, once per null renderer field.
	 */
	protected abstract AbstractRenderer createRenderer();

	@Editable(name="Report Sets", description="Specify the report sets you want to display, " + 
			"comma to separated. Leave empty if you want to display all repor sets")
	@ChoiceProvider("getAvailableReportsets")
	public List<String> getReportsets() {
		return reportsets;
	}

	public void setReportsets(List<String> reportsets) {
		this.reportsets = reportsets;
	}
	
	@SuppressWarnings({"rawtypes", "unused"})
	private static List<String> getAvailableReportsets(Class<?> clazz) {
		List<String> available = new ArrayList<String>();
		Configuration configuration = guessConfiguration();
		if (configuration != null) {
			try {
				ReportStatisticsGadget gadget = (ReportStatisticsGadget) clazz.newInstance();
				available.addAll(Arrays.asList(gadget.getRenderer().getCategory().getReportSetsOfStats(configuration)));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		return available;
	}

	@SuppressWarnings("rawtypes")
	protected void checkPermission() {
		if (!SecurityHelper.hasPermission(getRenderer().getCategory().getName().toUpperCase())) {
			throw new AccessDeniedException("You have no permission to access report " 
					+ getRenderer().getCategory().getName());
		}
	}

	@Override
	protected Component renderHeadForConfiguration(String componentId) {
		Configuration c = Context.getConfiguration();
		String url = getTitleUrl(c);
		if (c != null 
				&& !(Strings.isNullOrEmpty(url))) {
			StringBuffer sb = new StringBuffer();
			sb.append("<a class='title-link' href='")
					.append(url)
					.append("'>")
					.append(org.apache.wicket.util.string.Strings.escapeMarkup(getInterpolatedTitle()))
					.append("</a>");

			return new Label(componentId, sb.toString()).setEscapeModelStrings(false);
		} else {
			return super.renderHeadForConfiguration(componentId);
		}
	}	

	/**
	 * For configuration id 5 this gives "/statistics/5/" followed by Tab.title2id of the category
	 * name; without a configuration it gives null.
	 */
	protected String getTitleUrl(Configuration c) {
		if (c == null) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("/statistics/" )
				.append(c.getId())
				.append("/")
				.append(Tab.title2id(getRenderer().getCategory().getName()));
			return sb.toString();
		}
	}
	
	/**
	 * Hook that does nothing by default; subclasses can fill the context before it is wrapped in
	 * the panel's model.
	 */
	protected void configureRendererContext(RendererContext rc) {
	}
	
	@SuppressWarnings("rawtypes")
	protected Panel renderBodyForConfiguration(String panelId) {		
		// Runs before any report data is read, so a denied user gets AccessDeniedException instead
		// of a panel.
		checkPermission();

		// Joining and then splitting normalizes the selection: ["a", " b ", ""] joins to "a, b ,"
		// and splits, trimmed with blanks dropped, into ["a","b"]. A single entry "a,b" also
		// becomes two sets.
		String reportset = StringUtils.join(getReportsets(), ",");
		if (reportset == null)
			reportset = "";

		String[] reportsets;
		
		if (Strings.isNullOrEmpty(reportset)) {
			AbstractRenderer renderer = getRenderer();
			reportsets = renderer.getCategory().getReportSetsOfStats(Context.getConfiguration());
		} else {
			reportsets = Iterables.toArray(Splitter.on(',').trimResults().omitEmptyStrings().split(reportset), String.class);
		}
		
		// Either branch can yield nothing, for example a selection made only of blanks, and that
		// case is reported as an AccessDeniedException.
		if (reportsets.length == 0) {
			throw new AccessDeniedException("No report found for configuration: " 
					+ Context.getConfiguration().getPathName());
		}
		
		RendererContext rc = new RendererContext();
		configureRendererContext(rc);
		
		return createGadgetPanel(panelId, reportsets, Model.of(rc));			
	}

	/**
	 * Overridable factory that receives the resolved report sets.
	 */
	protected Panel createGadgetPanel(String id, String[] reportsets, IModel<RendererContext> model) {
		return new GadgetPanel(id, getRenderer(), reportsets, getReportsetsPerPage(), model);
	}

	private int getReportsetsPerPage() {
		return 200;
	}

	/**
	 * Synchronized so concurrent callers share a single renderer instead of each creating one.
	 */
	public synchronized AbstractRenderer getRenderer() {
		if (renderer == null)
			renderer = createRenderer();
		return renderer;
	}
	
}
