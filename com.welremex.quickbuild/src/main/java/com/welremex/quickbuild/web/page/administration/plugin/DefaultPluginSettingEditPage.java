/*
 * Edits a plugin's setting bean with the generic bean editor. On a valid submit it copies the form
 * values into the bean, saves it through the plugin, audits the change with before and after XML,
 * and returns to the plugin list. Cancel returns there without saving.
 */
package com.welremex.quickbuild.web.page.administration.plugin;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;

@SuppressWarnings("serial")
public class DefaultPluginSettingEditPage extends AbstractPluginSettingEditPage {

	private Plugin plugin;
	
	public DefaultPluginSettingEditPage(Plugin plugin) {
		this.plugin = plugin;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final EditContext editContext = new EditContext(getPluginSetting());
		Form<?> form = new Form<Void>("form") {
			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					Object pluginSetting = getPluginSetting();
					// The before snapshot is taken before update overwrites the bean, so the audit
					// can record both versions.
					String previousAuditContent = VersionedDocument.fromBean(pluginSetting).toXML();
					editContext.update(pluginSetting);
					plugin.saveSetting(pluginSetting);
					AuditManager.instance.audit("Administration::Plugin", "Plugin '" + plugin.getName() + "' setting was modified.", 
							VersionedDocument.fromBean(pluginSetting).toXML(), previousAuditContent);
					setResponsePage(PluginManagement.class);					
					getSession().info("Settings have been saved.");
				} else {
					getSession().error("Fix errors below");
				}
			}
		};
		form.add(new BeanEditor("objectEditor", editContext));
		form.add(new Link<Void>("cancel") {
			@Override
			public void onClick() {
				setResponsePage(PluginManagement.class);
			}			
		});
		add(form);
	}
	
	/**
	 * Falls back to a new instance of the setting class when the plugin returns no setting, so an
	 * unconfigured plugin opens with the bean's defaults; the class needs an accessible
	 * no-argument constructor, otherwise the reflective failure is rethrown unchecked.
	 */
	private Object getPluginSetting() {
		Object pluginSetting = plugin.getSetting(false);
		if (pluginSetting != null) {
			return pluginSetting;
		} else {
			try {
				return plugin.getSettingClass().newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
