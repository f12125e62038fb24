/*
 * Base for build-based gadgets that show one report category of the current build. It picks the
 * report sets to show, either an explicit list or all sets of the build, optionally filtered by a
 * regular expression. It then checks the category permission, lets subclasses configure a renderer
 * context, and hands both to a GadgetPanel for paging. The renderer comes from the subclass's
 * createRenderer and is built lazily once per instance. A migration step fills in defaults for the
 * paging and pattern fields in stored documents that lack them.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.BuildBasedGadget;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

public abstract class ReportBuildGadget extends BuildBasedGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty means all report sets of the build.
	 */
	private List<String> reportsets = new ArrayList<String>();
	
	private String pattern;
	
	private boolean ignoreCase;
	
	/**
	 * Transient, so it is rebuilt through getRenderer after deserialization instead of being
	 * stored.
	 */
	private transient AbstractRenderer renderer;
	
	/**
	 * Passed to GadgetPanel, which treats 0 as one page holding everything.
	 */
	private int reportsetsPerPage = 0;

    @Editable(name="Report Sets", order=800, description="Specify the report sets you want to display. " +
    		"Leave empty if you want to display all repor sets")
	@ChoiceProvider("getAvailableReportsets")
	public List<String> getReportsets() {
		return reportsets;
	}

	public void setReportsets(List<String> reportsets) {
		this.reportsets = reportsets;
	}
	
    @Editable(name="Match Pattern", order=900, description="Specify the pattern to filter the report sets. " +
    		"Leave empty if you don't want to filter the report sets. The pattern specified here is using " +
    		"<a href='http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html'>Java pattern</a>, " +
    		"see <a href='http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html'>here</a> for more details.")
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

    @Editable(name="Case Insensitive", order=1000, description="Specify whether the pattern's case is "
    		+ "sensitive or not. Only valid when the match pattern above is specified.")
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

    @Editable(name="Reportsets per Page", order=1100, description="Specify the number of report sets per " +
    		"page. 0 to show all report sets")
	public int getReportsetsPerPage() {
		return reportsetsPerPage;
	}

	public void setReportsetsPerPage(int reportsetsPerPage) {
		this.reportsetsPerPage = reportsetsPerPage;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableReportsets(Class<?> clazz) {
		List<String> available = new ArrayList<String>();
		Build build = guessBuild();
		if (build != null) {
			try {
				ReportBuildGadget gadget = (ReportBuildGadget) clazz.newInstance();
				available.addAll(Arrays.asList(gadget.getRenderer().getCategory().getReportSetsOfBuild(build)));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		return available;
	}
	
	protected void checkPermission() {
		AbstractRenderer renderer = getRenderer();
		
		ReportCategory category = renderer.getCategory();
		// The null category needs no permission; any other needs a permission named by the
		// upper-cased category name.
		if (!Objects.equal(category, ReportCategory.NULL_CATEGORY)
				&& !SecurityHelper.hasPermission(category.getName().toUpperCase())) {
			throw new AccessDeniedException("You have no permission to access " 
					+ renderer.getCategory().getName());
		}

	}
		
	
	@Override
	protected Component renderHeadForBuild(String componentId) {
		Build build = Context.getBuild();
		try {
			String url = getTitleUrl(build);
			// Without a build or a link target the default head is used.
			if (build == null || Strings.isNullOrEmpty(url))
				return super.renderHeadForBuild(componentId);
			StringBuffer sb = new StringBuffer();
			// Only the title is escaped; the label is rendered with escaping off so the anchor
			// stays markup.
			sb.append("<a class='title-link' href='").append(url)
				.append("'>").append(escapeTitle(getInterpolatedTitle())).append("</a>");
			return new Label(componentId, sb.toString()).setEscapeModelStrings(false);
		} catch (Exception e) {
			// Any failure while building the link shows its message as the head instead of failing
			// the gadget.
			return new Label(componentId, e.getMessage());
		}
	}
	
	protected String getTitleUrl(Build build) {
		if (build == null)
			return null;
		StringBuffer sb = new StringBuffer();
		// Build page URL plus the tab id derived from the renderer category's name.
		sb.append(BuildUtils.getBuildUrl(build.getId())).append("/")
			.append(Tab.title2id(this.getRenderer().getCategory().getName()));
		return sb.toString();
	}

	@Override
	protected Panel renderBodyForBuild(String panelId) {
		// Permission is checked before any report set lookup or rendering.
		checkPermission();
		
		AbstractRenderer renderer = getRenderer();
		String[] reportsets = getActualReportsets();
		// Throws here, so GadgetPanel is always given at least one report set by this method.
		if (reportsets.length == 0) {
			throw new QuickbuildException(getNoReportSetErrorMessage());
		}
		
		RendererContext rc = new RendererContext();
		// Subclass hook; it runs on a fresh context that GadgetPanel then copies for each section.
		configureRendererContext(rc);
		return new GadgetPanel(panelId, renderer, reportsets, getReportsetsPerPage(), Model.of(rc));
	}
	
	protected String getNoReportSetErrorMessage() {
		// Reads the current build from the context, so it expects one to be set.
		return "No build report found or no matched report sets " 
				+ "found for build " + Context.getBuild().getVersion();
	}
	
	protected String[] getActualReportsets() {
		List<String> defined = getReportsets();
		String[] actual;
		
		// An explicit list wins over the build's full list; the pattern below applies to either.
		if (defined != null && !defined.isEmpty()) {
			actual = Iterables.toArray(defined, String.class);
		} else {
			actual = getRenderer().getCategory().getReportSetsOfBuild(Context.getBuild());
		}
		
		// Example: pattern "unit.*" keeps "unit-tests" and drops "my-unit", since matches() needs
		// the whole name to match; no pattern keeps everything.
		if (!Strings.isNullOrEmpty(getPattern()) && actual != null && actual.length > 0) {
			try {
				List<String> matches = Lists.newArrayList();
				
				// UNICODE_CASE only has an effect together with CASE_INSENSITIVE.
				int flags = Pattern.UNICODE_CASE;
				if (isIgnoreCase())
					flags |= Pattern.CASE_INSENSITIVE;
				Pattern p = Pattern.compile(getPattern(), flags);
				for (String each : actual) {
					if (p.matcher(each).matches())
						matches.add(each);
				}
				actual = Iterables.toArray(matches, String.class);
			} catch (Throwable e) {
				// Invalid patterns and any other error during filtering surface with the message
				// prefixed by the match-pattern label.
				throw new QuickbuildException("Match pattern error: " + e.getMessage(), e);
			}
		}
		
		return actual;
	}
	
	/**
	 * Synchronized so concurrent callers share one renderer. On creation, paging is switched off
	 * for dashboard renderers and the renderer is set to content-only output.
	 */
	public synchronized AbstractRenderer getRenderer() {
		if (renderer == null) {
			renderer = createRenderer();
			if (renderer instanceof DashboardRenderer) {
				((DashboardRenderer)renderer).setPaging(false);
			}
			renderer.setContentOnly(true);
		}
		return renderer;
	}
	
	protected abstract AbstractRenderer createRenderer();
	
	protected void configureRendererContext(RendererContext rc) {
	}
	
	/**
	 * Links to a relative build path and tab id when a build is in context, otherwise shows the
	 * escaped title alone.
	 */
	public Component createHeader(String componentId) {
		StringBuffer sb = new StringBuffer();
		Build build = Context.getBuild();
		if (build == null)
			sb.append(escapeTitle(getInterpolatedTitle()));
		else 
			sb.append("<a href='/build/").append(build.getId())
				.append("/").append(Tab.title2id(this.getRenderer().getCategory().getName()))
				.append("'>").append(escapeTitle(getInterpolatedTitle())).append("</a>");
		return new Label(componentId, sb.toString()).setEscapeModelStrings(false);
	}

	private static String escapeTitle(String title) {
		// A null title passes through as null.
		if (title == null)
			return null;
		return org.apache.wicket.util.string.Strings.escapeMarkup(title).toString();
	}

	private void updateElementValue(Element root, String fieldName, String value) {
		// Only adds a missing element with the given text; an element already present keeps its
		// text.
		Element e = root.element(fieldName);
		if (e == null) {
			e = root.addElement(fieldName);
			e.setText(value);
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// The version stack is not read. The three fields get their defaults: 0 per page,
		// case-sensitive and an empty pattern.
		Element root = dom.getRootElement();
		
		updateElementValue(root, "reportsetsPerPage", "0");
		updateElementValue(root, "ignoreCase", "false");
		updateElementValue(root, "pattern", "");
	}
}
