/*
 * Dashboard gadget that shows an HTML message, with optional Ajax refresh at a fixed interval. The
 * message is evaluated as a script template when the dashboard's owner may use scripts. renderBody
 * builds a Label in one of three ways and then attaches the refresh timer to whichever label was
 * chosen. Every variant renders its text without escaping, so the message HTML reaches the page as
 * written.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.time.Duration;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Editable(name="Html Message", order=100000, category="Others")
public class MessageGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(MessageGadget.class);
	
	private String message;

	private int refreshInterval;

	@Editable(name="Message", order=100, description="Specify a message to display. " +
			"Html tags can be used to format the message.")
	@NotEmpty
	@Multiline
	@Scriptable
	public String getMessage() {
		return message;
	}

	public String getCssClass() {
		return "window";
	}
	
	public void setMessage(String message) {
		this.message = message;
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
		DashboardPage page = (DashboardPage) BasePage.get();
		Component body;
		
		if (SecurityHelper.isScriptAllowed(page.getActiveDashboard().getUser())) {
			// A LoadableDetachableModel calls load again after each detach. The message is
			// therefore re-evaluated on every render, including each Ajax refresh, rather than
			// once when the gadget is built.
			body = new Label(componentId, new LoadableDetachableModel<String>() {

				private static final long serialVersionUID = 1L;

				@Override
				protected String load() {
					try {
						return ScriptEngine.instance.interpolate(getMessage(), 
								Context.buildEvalContext(null, null));
					} catch (Exception e) {
						logger.error("Error interpolating message.", e);
						String message = StringEscapeUtils.escapeHtml(ExceptionUtils.extractImportantMessage(e));
						return "<div class='red'>" + message + "</div>";
					}
				}
			}).setEscapeModelStrings(false).add(new AttributeAppender("class", "p8p"));
		} else if (ScriptEngine.instance.interpolative(getMessage())) {
			body = new Label(componentId, "<div class='red'>Message contains script but it is created by not trusted user.</div>")
					.setEscapeModelStrings(false)
					.add(new AttributeAppender("class", "p8p"));
		} else {
			body = new Label(componentId, getMessage()).setEscapeModelStrings(false)
					.add(new AttributeAppender("class", "p8p"));
		}
		
		// A value of 0 disables refresh; otherwise, e.g. 30 makes the label reload every 30
		// seconds. The markup id must be output so the Ajax update can find and replace the
		// element.
		if (refreshInterval != 0) {
			body.setOutputMarkupId(true);
			body.add(new AjaxSelfUpdatingTimerBehavior(Duration.seconds(refreshInterval)));
		}
		
		return body;
	}

}
