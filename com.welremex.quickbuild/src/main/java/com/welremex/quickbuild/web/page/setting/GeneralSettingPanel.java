/*
 * Shows the General-annotated properties of the current context configuration read-only. An edit
 * link swaps this panel for a GeneralSettingEdit on the same configuration.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.General;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class GeneralSettingPanel extends Panel {
	
	public static final String SETTING_NAME = "general";
	
	public GeneralSettingPanel(final String id) {
		super(id);
		
		List<String> propertyNames = new ArrayList<>();
		
		// Uses the same property selection as GeneralSettingEdit, so the view and the editor show
		// the same fields.
		for (Method getter: ViewContext.getViewables(Configuration.class)) {
			if (getter.getAnnotation(General.class) != null)
				propertyNames.add(BeanUtils.getPropertyName(getter));
		}			
		
		ViewContext viewContext = new ViewContext(Context.getConfiguration(), 
				propertyNames.toArray(new String[propertyNames.size()]));
		add(new BeanViewer("setting", viewContext));
		
		add(new Link<Void>("edit") {

			@Override
			public void onClick() {
				// The editor takes this panel's id so replaceWith puts it in the same markup slot.
				// A null copy source hides the copy options, and a null page-back sends cancel to
				// the settings page.
				Component editor = new GeneralSettingEdit(id, Context.getConfiguration(), null, null);
				GeneralSettingPanel.this.replaceWith(editor);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Users without edit permission see the settings but get no edit link.
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
			
		});
	}

}
