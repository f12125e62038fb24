/*
 * Renders a build as an anchor tag. The text is the build's version, or its error message or a
 * waiting note when the build has no id, optionally prefixed by the configuration name or an
 * interpolated pipeline name. onConfigure enables the link only when the user has permission on
 * the configuration. onComponentTag then renames the tag, adds status classes, an href and a
 * title, and onComponentTagBody writes the escaped, possibly abbreviated text. A refresh behavior
 * re-renders it when the cached or status timestamp passes the last refresh.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class BuildLink extends WebMarkupContainer {

	/**
	 * Protected so subclasses can change it before rendering, as the override in BuildInfoPanel
	 * does.
	 */
	protected boolean showConfiguration;
	
	private boolean usePipelineName;
	
	/**
	 * Zero disables abbreviation.
	 */
	private int maxWidth;

	public BuildLink(String id, IModel<Build> buildModel, boolean showConfiguration, boolean usePipelineName, int maxWidth) {
		super(id, buildModel);
		
		this.showConfiguration = showConfiguration;
		this.usePipelineName = usePipelineName;
		this.maxWidth = maxWidth;
		
		add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				// Builds with an id are checked against the cache's active entry. Builds without
				// one fall back to their own status date.
				Build build = getBuild();
				Long buildId = HibernateUtils.getId(build);
				if (buildId != null) {
					Pair<Build, Date> pair = CacheManager.instance.getActiveBuild(buildId);
					if (pair != null && pair.getSecond().after(lastRefreshDate))
						return true;
					else
						return false;
				} else if (build.getStatusDate() != null && build.getStatusDate().after(lastRefreshDate)) {
					return true;
				} else {
					return false;
				}
			}
			
		});
	}
	
	public BuildLink(String id, IModel<Build> buildModel) {
		this(id, buildModel, false, false, 0);
	}

	public BuildLink(String id, IModel<Build> buildModel, boolean showConfiguration, boolean usePipelineName) {
		this(id, buildModel, showConfiguration, usePipelineName, 0);
	}
	
	@Override
	protected void onComponentTag(ComponentTag tag) {
		// The tag is renamed before the superclass processes it. A disabled link keeps its markup
		// tag name and gets no href.
		if (isEnabled())
			tag.setName("a");
		
		super.onComponentTag(tag);
		Build build = getBuild();
		String classes = tag.getAttribute("class");
		if (classes == null)
			classes = "";
		
		// Adds the status name in lower case as a CSS class next to build-status, keeping any
		// existing classes.
		if (build.getStatus() != null)
			tag.put("class", classes + " build-status " + getBuild().getStatus().name().toLowerCase());
		
		if (isEnabled()) {
			if (build.getId() != null) {
				// A build without an id links to its configuration's overview instead of a build
				// page.
				tag.put("href", "/build/" + build.getId());
			} else {
				tag.put("href", "/overview/" + build.getConfiguration().getId());
			}
		}
		
		String fullText = getFullText(); 
		// A title carrying the full text is added only when abbreviation actually shortened it.
		if (!abbreviate(fullText).equals(fullText)) {
			tag.put("title", fullText);
		}
	}

	@Override
	public void onConfigure() {
		super.onConfigure();
		
		setEnabled(SecurityHelper.hasPermission(getBuild().getConfiguration()));
	}
	
	private String getFullText() {
		Build build = getBuild();
		String text;
		if (build.getId() != null)
			text = getBuild().getVersion();  
		else if (build.getErrorMessage() != null)
			text = build.getErrorMessage();
		else
			text = " waiting...";
		
		if (showConfiguration) {
			if (usePipelineName) {
				String pipelineName = getBuild().getConfiguration().findPipelineName();

				// The build is pushed onto Context for interpolation and popped in finally, so the
				// stack stays balanced even if interpolation throws.
				Context.push(getBuild());
				try {
					pipelineName = ScriptEngine.instance.interpolate(pipelineName, Context.buildEvalContext(getBuild().getConfiguration(), null));
				} finally {
					Context.pop();
				}
				// A blank interpolated pipeline name falls back to the configuration name, giving
				// for example "app:1.0.3".
				if (StringUtils.isNotBlank(pipelineName))
					text = pipelineName + ":" + text; 
				else 
					text = getBuild().getConfiguration().getName() + ":" + text;
			} else {
				text = getBuild().getConfiguration().getName() + ":" + text;
			}
		}
		return text;
	}

	private String abbreviate(String fullText) {
		// With maxWidth 10, the 16-character "configuration:42" becomes "configu...". commons-lang
		// rejects widths below 4, so any nonzero maxWidth must be at least 4.
		if (maxWidth != 0)
			return StringUtils.abbreviate(fullText, maxWidth);
		else
			return fullText;
	}
	
	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		// The text is escaped because it may be an error message or an interpolated name.
		replaceComponentTagBody(markupStream, openTag, Strings.escapeMarkup(abbreviate(getFullText())));
	}

	protected Build getBuild() {
		return (Build) getDefaultModelObject();
	}

}
