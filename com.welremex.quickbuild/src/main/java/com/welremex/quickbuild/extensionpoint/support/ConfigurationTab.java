/*
 * Tab covering the given ConfigurationPage classes; the String constructor wraps a fixed title in
 * a Model, and the other accepts any title model.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.web.component.tabbedpage.Tab;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ConfigurationTab extends Tab {

	private static final long serialVersionUID = 1L;

	public ConfigurationTab(IModel<String> titleModel, Class<? extends ConfigurationPage>[] pageClasses) {
		super(titleModel, pageClasses);
	}

	public ConfigurationTab(String title, Class<? extends ConfigurationPage>... pageClasses) {
		this(new Model<String>(title), pageClasses);
	}

}
