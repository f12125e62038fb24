/*
 * Tab covering the given MainPage classes; as with ConfigurationTab, one constructor takes a title
 * model and the varargs one wraps a plain title string.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.web.component.tabbedpage.Tab;
import com.welremex.quickbuild.web.page.MainPage;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class MainTab extends Tab {

	private static final long serialVersionUID = 1L;

	public MainTab(IModel<String> titleModel, Class<? extends MainPage>[] pageClasses) {
		super(titleModel, pageClasses);
	}

	public MainTab(String title, Class<? extends MainPage>... pageClasses) {
		this(new Model<String>(title), pageClasses);
	}

}
