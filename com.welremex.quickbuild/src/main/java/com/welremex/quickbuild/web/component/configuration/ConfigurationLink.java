/*
 * Adds a bookmarkable link to the configuration overview page, labeled with the configuration's
 * path. The children are built in onInitialize, and both the link parameters and the label read
 * the model on each render, so they follow a changed model. The panel hides itself, and with it
 * the link, when the model yields no configuration, so those reads only happen while a
 * configuration exists.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Links to the overview of a configuration, showing its path. Nothing is shown when the model
 * yields no configuration.
 */
@SuppressWarnings("serial")
public class ConfigurationLink extends Panel {

	public ConfigurationLink(String id, IModel<Configuration> configurationModel) {
		super(id, configurationModel);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		BookmarkablePageLink<Void> link = new BookmarkablePageLink<Void>("link", ConfigurationOverview.class) {

			@Override
			public PageParameters getPageParameters() {
				// Parameters are computed on each request from the model's current configuration
				// instead of being fixed when the link is created.
				return ConfigurationPage.params4(getConfiguration().getId());
			}
			
		};
		link.add(new Label("path", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getConfiguration().getPathName();
			}
			
		}));
		add(link);
	}

	private Configuration getConfiguration() {
		return (Configuration) getDefaultModelObject();
	}
	
	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(getConfiguration() != null);
	}
	
}
