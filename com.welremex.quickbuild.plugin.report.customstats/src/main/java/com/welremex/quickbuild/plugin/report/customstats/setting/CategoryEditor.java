/*
 * Builds the panel that edits one custom stats category in a bean editor form. On submit it
 * validates the form and copies the values into a new category whose id is derived from its name.
 * It then checks that id against the stored plugin setting according to the mode, saves the
 * setting, and writes an audit entry that pairs the XML from before and after the change. Submit
 * and cancel both hand control back to the owning settings page by switching it to view mode.
 */
package com.welremex.quickbuild.plugin.report.customstats.setting;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsPlugin;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class CategoryEditor extends Panel {
	private static final long serialVersionUID = 1L;

	public CategoryEditor(String id, final CustomStatsSettingPage.Mode mode, String title, final CustomStatsCategory category, final CustomStatsSettingPage parentPanel) {
        super(id);
        
        setOutputMarkupId(true);
        
        add(new Label("title", title));
        
        final EditContext editContext = new EditContext(category);

        // Only edit mode uses oldId, to detect a rename. Create mode has no stored id to keep, so
        // it stores null.
        final String oldId; 
        if (mode == CustomStatsSettingPage.Mode.CREATE)
        	oldId = null;
        else 
        	oldId = category.getCategoryId();
        
		Form<?> form = new Form<Void>("form");
        BeanEditor editor = new BeanEditor("editor", editContext);
        form.add(editor);
        
        Button submitButton = new Button("submit") {
			private static final long serialVersionUID = 1L;

			@Override
			public void onSubmit() {
				editContext.validate(false);
				if (editContext.hasError()) {
					getSession().error("Please fix below errors.");
					return;
				}
				
				// A fresh bean receives the edited values, so the category object passed in is
				// never changed, even when the save is rejected.
				CustomStatsCategory setting = new CustomStatsCategory();
				editContext.update(setting);
				
				// The stored id is always recomputed from the name and lowercased. Any id the
				// category arrived with, including a copy's prefixed id, is discarded here.
				setting.setCategoryId(Tab.title2id(setting.getCategoryName()).toLowerCase());

				// If there is no stored setting, an empty one stands in, so that the first
				// category can still be added and saved.
				PluginSetting pluginSetting = (PluginSetting) PluginSettingHelper.getSetting(CustomStatsPlugin.class, false);
				if (pluginSetting == null) {
					pluginSetting = new PluginSetting();
				}
				
				// This snapshot must be taken before any add or remove so that the audit entry
				// records the previous state.
				String previousAuditContent = VersionedDocument.fromBean(pluginSetting).toXML();
				
				// Create and copy reject any id that is already stored. Edit checks for a clash
				// only when the derived id differs from the old one, ignoring case. In that case
				// it removes the old entry, so a renamed category does not remain under its former
				// id as well.
				switch (mode) {
				case CREATE:
				case COPY:
					if (pluginSetting.hasCategory(setting.getCategoryId())) {
						editContext.getProperty("categoryName").setError("The category name is already used.");
						getSession().error("Please fix below errors.");
						return;
					}
					break;
				case EDIT:
					if (!setting.getCategoryId().equalsIgnoreCase(oldId)) {
						if (pluginSetting.hasCategory(setting.getCategoryId())) {
							editContext.getProperty("categoryName").setError("The category name is already used.");
							getSession().error("Please fix below errors.");
							return;
						}
						pluginSetting.removeCategory(oldId);
					}
					break;
				}

				// Reached only when no clash caused an early return above.
				pluginSetting.addCategory(setting);
				
				PluginSettingHelper.saveSetting(CustomStatsPlugin.class, pluginSetting);
				
				AuditManager.instance.audit("Administration::Plugin",
						"Custom stats setting was modified.",
						VersionedDocument.fromBean(pluginSetting).toXML(),
						previousAuditContent);
				
				// Replaces this editor with a freshly built category list, which loads the setting
				// that was just saved.
				parentPanel.setViewMode();
				getSession().info("Setting saved.");
			}
		};
		
		form.add(submitButton);
		form.setDefaultButton(submitButton);
        
		form.add(new Link<Void>("cancel") {
			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				parentPanel.setViewMode();
			}
        	
		});
		
		add(form);
    }
}
