/*
 * Dashboard gadget that shows the content of a configured URL through HttpPanel, with an optional
 * refresh interval. renderBody picks one of three outcomes based on whether the dashboard's owner
 * may use scripts. It either evaluates the URL as a script template, refuses a URL that contains
 * script markup, or passes the URL through unchanged.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.basis.web.HttpPanel;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Editable(name="URL Content", order=100000, category="Others")
public class HttpGadget extends Gadget {
	
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(HttpGadget.class);

	private String url;
	
	private int refreshInterval;

	@Editable(name="URL", order=100, description="Specify a URL to display.")
	@NotEmpty
	@Multiline
	@Scriptable
	public String getUrl() {
		return url;
	}

	public String getCssClass() {
		return "window";
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	@Editable(name="Refresh Interval", order=200, description="Specify auto-refresh interval in seconds for this gadget. " +
			"Auto refresh will be disabled if this value is set to <tt>0</tt>.")
	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public Component renderBody(String componentId) {
		String url = null;

		// The cast requires the gadget to be rendered on a dashboard page. The owner of the active
		// dashboard, not the viewer, decides whether scripts are evaluated.
		DashboardPage page = (DashboardPage) BasePage.get();
		if (SecurityHelper.isScriptAllowed(page.getActiveDashboard().getUser())) {
			try {
				// Evaluated here once per renderBody call, so HttpPanel receives the final URL
				// text.
				url = ScriptEngine.instance.interpolate(getUrl(), 
						Context.buildEvalContext(null, null));
			} catch (Exception e) {
				logger.error("Error interpolating URL.", e);
				// The message is HTML-escaped because the label below turns model escaping off to
				// keep its own div markup.
				String message = StringEscapeUtils.escapeHtml(ExceptionUtils.extractImportantMessage(e));
				return new Label(componentId, "<div class='red'>" + message + "</div>").setEscapeModelStrings(false)
						.add(new AttributeAppender("class", "p8p"));
			}
			
			return new HttpPanel(componentId, url, getRefreshInterval());
		} else if (ScriptEngine.instance.interpolative(getUrl())) {
			return new Label(componentId, "<div class='red'>URL contains script but it is created by not trusted user.</div>").setEscapeModelStrings(false)
					.add(new AttributeAppender("class", "p8p"));
		} else {
			// A URL without script markup needs no evaluation and is used exactly as stored.
			return new HttpPanel(componentId, getUrl(), getRefreshInterval());
		}
	}

}
