/*
 * Base for gadgets tied to one configuration chosen by path. renderHead and renderBody look that
 * configuration up. If it exists, they return a ContextContainer whose model is a new Build
 * carrying only the reloaded configuration, then call renderHeadForConfiguration or
 * renderBodyForConfiguration, catching and logging their exceptions. If the path matches nothing,
 * the head shows the interpolated title and the body an error panel naming the path.
 * guessConfiguration serves editors that need the configuration from unsaved input.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.ContextContainer;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigurationBasedGadget extends Gadget {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationBasedGadget.class);
	
	private String configurationPath;
	
	@Editable(name="Configuration", order=10)
	@ConfigurationPath
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}
	
	/**
	 * Looks the path up on each call; returns null when no configuration has that path.
	 */
	protected Configuration getConfiguration() {
		return ConfigurationManager.instance.get(getConfigurationPath());
	}
	
	@Override
	public final Component renderHead(String componentId) {
		final Configuration configuration = getConfiguration();
		if (configuration != null) {
			return new ContextContainer(componentId, new LoadableDetachableModel<Build>() {

				@Override
				protected Build load() {
					// A new Build is made on each load only to carry the configuration reloaded by
					// id, keeping the model usable across requests after detach.
					Build build = new Build();
					build.setConfiguration(ConfigurationManager.instance.load(configuration.getId()));
					return build;
				}

			}) {

				@Override
				protected Component render(String id) {
					try {
						return renderHeadForConfiguration(id);
					} catch (Exception e) {
						// "Anonymous" is used when no user is logged in; the log line names the
						// viewer and active dashboard to help trace the failure.
						String userName = Context.getUser()!=null?Context.getUser().getName():"Anonymous";
						DashboardPage page = (DashboardPage) getPage();
						String dashboardName = page.getActiveDashboard().getName();
						logger.error("Error rendering gadget head (user: " + userName + ", dashboard: " + dashboardName + ")", e);
						return new Label(id, getInterpolatedTitle());
					}
				}
				
			};
		} else {
			return new Label(componentId, getInterpolatedTitle());
		}
	}

	protected Component renderHeadForConfiguration(String componentId) {
		return new Label(componentId, getInterpolatedTitle());
	}
	
	@Override
	public final Panel renderBody(String panelId) {
		// Looks the path up directly rather than through getConfiguration, so overriding
		// getConfiguration does not change the body.
		final Configuration configuration = ConfigurationManager.instance.get(getConfigurationPath());
		if (configuration != null) {
			return new ContextContainer(panelId, new LoadableDetachableModel<Build>() {

				@Override
				protected Build load() {
					Build build = new Build();
					build.setConfiguration(ConfigurationManager.instance.load(configuration.getId()));
					return build;
				}

			}) {
				@Override
				protected Component render(String id) {
					try {
						return renderBodyForConfiguration(id);
					} catch (Exception e) {
						String userName = Context.getUser()!=null?Context.getUser().getName():"Anonymous";
						DashboardPage page = (DashboardPage) getPage();
						String dashboardName = page.getActiveDashboard().getName();
						logger.error("Error rendering gadget body (user: " + userName + ", dashboard: " + dashboardName + ")", e);
						return new GadgetErrorPanel("content", ExceptionUtils.extractImportantMessage(e) + ": check server log for details.");
					}
				}
				
			};
		} else {
			return new GadgetErrorPanel(panelId, "Can not find configuration '" + getConfigurationPath() + "'.");
		}
	}

	protected abstract Panel renderBodyForConfiguration(String panelId);

	/**
	 * Reads the path from the editor's current value; returns null when that value is null or
	 * names no configuration.
	 */
	protected static Configuration guessConfiguration() {
		String configurationPath = EditContext.EditableProperty.getValueAsString("configurationPath");
		if (configurationPath != null) {
			return ConfigurationManager.instance.get(configurationPath);
		} else {
			return null;
		}
	}
}
