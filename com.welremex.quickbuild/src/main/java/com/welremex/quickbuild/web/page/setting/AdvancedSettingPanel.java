/*
 * Shows the current configuration's Advanced-annotated properties read-only, using the same getter
 * filter as the edit form. An edit link swaps this panel in place for AdvancedSettingEdit under
 * the same component id.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class AdvancedSettingPanel extends Panel {

	/**
	 * Tab key passed to ConfigurationSettingPage.params4 by the edit form and its cancel link, so
	 * both return to this tab.
	 */
	public static final String SETTING_NAME = "advanced";
	
	public AdvancedSettingPanel(String id) {
		super(id);

		List<String> propertyNames = new ArrayList<>();
		for (Method getter: ViewContext.getViewables(Configuration.class)) {
			if (getter.getAnnotation(Advanced.class) != null) 
				propertyNames.add(BeanUtils.getPropertyName(getter));
		}
		
		add(new BeanViewer("setting", new ViewContext(
				Context.getConfiguration(), propertyNames.toArray(new String[propertyNames.size()]))));
		add(new Link<Void>("edit") {

			@Override
			public void onClick() {
				// The constructor's id is reused so the edit panel takes the same markup slot this
				// panel held.
				AdvancedSettingPanel.this.replaceWith(new AdvancedSettingEdit(id));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Visibility is recomputed in onConfigure on every render, so the link follows the
				// current edit permission without rebuilding the panel.
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
			
		});
	}

}
