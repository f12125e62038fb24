/*
 * Shows one plugin's setting for the configuration in the current context and offers actions to
 * change it. It walks from that configuration up its parent chain until the plugin returns a
 * non-null setting. The result selects one of three fragments: a setting defined on this
 * configuration, a setting inherited from an ancestor, or no setting. A null save means "inherit
 * from parent" and ObjectUtils.NULL means "explicitly undefined". The edit, override and define
 * actions swap this panel for ConfigurationPluginSettingEdit. The inherit and undefine actions
 * save, write an audit entry and reload the settings page on this plugin's tab.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import org.apache.commons.lang.ObjectUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class DefaultConfigurationPluginSettingPanel extends Panel {

	private Plugin plugin;
	
	/**
	 * Kept so the replacement edit panel is created with the same id, as Wicket's replaceWith
	 * requires.
	 */
	private String panelId;
	
	public DefaultConfigurationPluginSettingPanel(String panelId, Plugin plugin) {
		super(panelId);
		
		this.panelId = panelId;
		
		this.plugin = plugin;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Configuration configuration = Context.getConfiguration();

		Class<?> settingClass = plugin.getConfigurationSettingClass();
		final String settingTitle = EditorHelper.getName(settingClass);
		
		add(new Label("title", settingTitle));
		
		// A null setting means nothing is set at that level, so the search continues with the
		// parent. If no level has one, the loop ends with inherited null and setting null.
		Object setting = null;
		Configuration inherited = configuration;
		do { 
			setting = plugin.getConfigurationSetting(inherited, false);
			if (setting != null)
				break;
			inherited = inherited.getParent();
		} while (inherited != null);
		
		Fragment fragment;
		// ObjectUtils.NULL counts as undefined, like no setting at all. The undefined fragment is
		// shown in both cases. inherited is non-null in this branch because a setting was found.
		if (setting != null && setting != ObjectUtils.NULL) {
			// Matching ids mean the setting is stored on the current configuration itself rather
			// than on an ancestor.
			if (inherited.getId().equals(configuration.getId())) {
				fragment = new Fragment("content", "definedFrag", this);
				fragment.add(new BeanViewer("viewer", new ViewContext(setting)));

				fragment.add(new Link<Void>("edit") {

					@Override
					public void onClick() {
						DefaultConfigurationPluginSettingPanel.this.replaceWith(new ConfigurationPluginSettingEdit(panelId, plugin));
					}
					
				});
				fragment.get("edit").setVisible(SecurityHelper.isEditSettingAllowed());

				Link<?> inheritLink = new Link<Void>("inherit") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						plugin.saveConfigurationSetting(configuration, null);
						AuditManager.instance.audit(configuration, "Configuration setting '" + settingTitle + "' changed to inherit from parent.");
						
						PageParameters params = ConfigurationSettingPage.getSettingPageParams(plugin);
						setResponsePage(ConfigurationSettingPage.class, params);
					}
					
				};
				// The root configuration has no parent to inherit from, so the inherit link is
				// hidden there.
				inheritLink.setVisible(!configuration.isRoot() && SecurityHelper.isEditSettingAllowed());
				inheritLink.add(new ConfirmBehavior("Do you really want to clear this setting and inherit from parent?"));
				
				fragment.add(inheritLink);

				Link<?> undefineLink = new Link<Void>("undefine") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						plugin.saveConfigurationSetting(configuration, ObjectUtils.NULL);
						AuditManager.instance.audit(configuration, "Configuration setting '" + settingTitle + "' was undefined.");
						
						PageParameters params = ConfigurationSettingPage.getSettingPageParams(plugin);
						setResponsePage(ConfigurationSettingPage.class, params);
					}
					
				};
				undefineLink.add(new ConfirmBehavior("Do you really want to undefine this setting?"));
				
				// Undefine is offered only when the setting class has no default setting, and only
				// to users allowed to edit settings.
				undefineLink.setVisible(SecurityHelper.isEditSettingAllowed() 
						&& PluginSettingHelper.getDefaultSetting(settingClass) == null);
				
				fragment.add(undefineLink);
			} else {
				fragment = new Fragment("content", "inheritedFrag", this);
				
				// Replaces index 0 so the link opens the same plugin tab on the ancestor that
				// holds the setting.
				PageParameters pageParams = ConfigurationSettingPage.getSettingPageParams(plugin).set(0, inherited.getId());
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, pageParams);
				link.add(new Label("label", inherited.getPathName()));
				// The link is shown but disabled when the user lacks settings access on that
				// ancestor.
				link.setEnabled(SecurityHelper.hasPermission(inherited, ConfigurationPermission.ACCESS_SETTINGS.name()));
				
				fragment.add(link);
				fragment.add(new BeanViewer("viewer", new ViewContext(setting)));
				
				fragment.add(new Link<Void>("override") {

					@Override
					public void onClick() {
						DefaultConfigurationPluginSettingPanel.this.replaceWith(new ConfigurationPluginSettingEdit(panelId, plugin));
					}
					
				});
				fragment.get("override").setVisible(SecurityHelper.isEditSettingAllowed());
				
				fragment.add(new Link<Void>("undefine") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						// Saving ObjectUtils.NULL on the current configuration stops the inherited
						// value from applying here.
						plugin.saveConfigurationSetting(configuration, ObjectUtils.NULL);
						AuditManager.instance.audit(configuration, "Configuration setting '" + settingTitle + "' was undefined.");
						
						PageParameters params = ConfigurationSettingPage.getSettingPageParams(plugin);
						setResponsePage(ConfigurationSettingPage.class, params);
					}
					
				});
				fragment.get("undefine").setVisible(SecurityHelper.isEditSettingAllowed() 
						&& PluginSettingHelper.getDefaultSetting(settingClass) == null);
			}
		} else {
			fragment = new Fragment("content", "undefinedFrag", this);
			
			fragment.add(new Link<Void>("define") {

				@Override
				public void onClick() {
					DefaultConfigurationPluginSettingPanel.this.replaceWith(new ConfigurationPluginSettingEdit(panelId, plugin));
				}
				
			});
			fragment.get("define").setVisible(SecurityHelper.isEditSettingAllowed());
			
			Link<?> inheritLink = new Link<Void>("inherit") {

				@Override
				public void onClick() {
					Configuration configuration = Context.getConfiguration();
					plugin.saveConfigurationSetting(configuration, null);
					AuditManager.instance.audit(configuration, "Configuration setting '" + settingTitle + "' changed to inherite from parent");
					PageParameters params = ConfigurationSettingPage.getSettingPageParams(plugin);
					setResponsePage(ConfigurationSettingPage.class, params);
				}
				
			};
			fragment.add(inheritLink);
			
			// The inherit link is offered only when editing is allowed, this configuration is not
			// the root, and some ancestor holds a real setting. The search therefore starts at the
			// parent and skips this configuration's own marker.
			if (SecurityHelper.isEditSettingAllowed() && !configuration.isRoot()) {
				inherited = configuration.getParent();
				do { 
					setting = plugin.getConfigurationSetting(inherited, false);
					if (setting != null)
						break;
					inherited = inherited.getParent();
				} while (inherited != null);
				
				// A null result or an ObjectUtils.NULL marker on the nearest ancestor that has a
				// value leaves nothing to inherit, so the link stays hidden.
				inheritLink.setVisible(setting != null && setting != ObjectUtils.NULL);
			} else {
				inheritLink.setVisible(false);
			}
			
		}
		
		add(fragment);
	}

}
