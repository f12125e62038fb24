/*
 * Edits a plugin's configuration setting for the current configuration through a bean editor and
 * saves it with an audit record. The editor starts from getEditingSetting. On submit, a second,
 * fresh object from the same method receives the edited values and is saved through the plugin.
 * The audit then compares it with what the current configuration held before. Both save and cancel
 * go to the setting page built from the plugin.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import org.apache.commons.lang.ObjectUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Defines, edits or overrides the configuration setting of a plugin on the current 
 * configuration. Editing starts from the setting in effect (own or inherited), or from a new 
 * setting when none is defined.
 */
@SuppressWarnings("serial")
public class ConfigurationPluginSettingEdit extends Panel {

	private final Plugin plugin;
	
	public ConfigurationPluginSettingEdit(String panelId, Plugin plugin) {
		super(panelId);
		this.plugin = plugin;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final String settingTitle = EditorHelper.getName(plugin.getConfigurationSettingClass());
		add(new Label("title", settingTitle));
		
		// The page keeps the edited values only: plugin settings need not be serializable.
		final EditContext editContext = new EditContext(getEditingSetting());
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					Configuration configuration = Context.getConfiguration();
					// This read uses the current configuration only, with no walk up the parents,
					// and runs before the save so that the audit keeps the old content. An
					// inherited or NULL setting leaves previousAuditContent null.
					Object previousSetting = plugin.getConfigurationSetting(configuration, false);
					String previousAuditContent = null;
					if (previousSetting != null && previousSetting != ObjectUtils.NULL)
						previousAuditContent = VersionedDocument.fromBean(previousSetting).toXML();
					
					// A fresh object is fetched here instead of the one the editor started with,
					// and update copies the edited values onto it.
					Object setting = getEditingSetting();
					editContext.update(setting);
					plugin.saveConfigurationSetting(configuration, setting);
					AuditManager.instance.audit(configuration, "Configuration setting '" + settingTitle + "' was modified.", 
							VersionedDocument.fromBean(setting).toXML(), previousAuditContent);
					getSession().info("Setting '" + settingTitle + "' saved.");
					
					setResponsePage(ConfigurationSettingPage.class, getSettingParams());
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				setResponsePage(ConfigurationSettingPage.class, getSettingParams());
			}
			
		});
		add(form);
	}
	
	private PageParameters getSettingParams() {
		return ConfigurationSettingPage.getSettingPageParams(plugin);
	}
	
	/**
	 * The nearest setting up the configuration hierarchy, or a new one if there is none or it 
	 * is undefined.
	 */
	private Object getEditingSetting() {
		Configuration current = Context.getConfiguration();
		Object setting = null;
		// The walk stops at the first level that returns non-null, which includes
		// ObjectUtils.NULL. Example: if the child returns null and the parent returns NULL, the
		// loop stops at the parent, a new instance is made, and any grandparent setting is
		// ignored.
		while (current != null) {
			setting = plugin.getConfigurationSetting(current, false);
			if (setting != null)
				break;
			current = current.getParent();
		}
		if (setting == null || setting == ObjectUtils.NULL) {
			try {
				// The setting class needs a public no-argument constructor; a failure is rethrown
				// unchecked.
				setting = plugin.getConfigurationSettingClass().newInstance();
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		return setting;
	}
	
}
