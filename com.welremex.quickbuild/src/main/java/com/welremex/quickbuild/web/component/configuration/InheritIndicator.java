/*
 * Shows a link icon beside a setting telling whether the current configuration from Context
 * inherits it from a declaring configuration or has it overridden by another configuration. Both
 * configurations are kept as detachable models holding only ids and reloaded from
 * ConfigurationManager when read. One test, that the declaring configuration is the current one
 * and an override exists, chooses the link target, icon, tooltip and which configuration's
 * permission enables the link. With a setting name the link opens that setting page and checks
 * ACCESS_SETTINGS; without one it opens the overview and checks the general permission. The panel
 * hides itself when the current configuration declares the setting and nothing overrides it.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import javax.annotation.Nullable;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class InheritIndicator extends Panel {
	
	/**
	 * Loads the declaring configuration by the id captured in the constructor, so only the id is
	 * serialized.
	 */
	private IModel<Configuration> declareConfigurationModel;
	
	/**
	 * Yields null when no overriding configuration was given.
	 */
	private IModel<Configuration> overrideConfigurationModel;
	
	public InheritIndicator(String id, Configuration declareConfiguration, @Nullable Configuration overrideConfiguration, @Nullable String settingName) {
		super(id);
		
		Long declareConfigurationId = declareConfiguration.getId();
		final Long overrideConfigurationId;
		if (overrideConfiguration != null)
			overrideConfigurationId = overrideConfiguration.getId();
		else
			overrideConfigurationId = null;
		
		declareConfigurationModel = new LoadableDetachableModel<Configuration>() {

			@Override
			protected Configuration load() {
				return ConfigurationManager.instance.load(declareConfigurationId);
			}
			
		};
		overrideConfigurationModel = new LoadableDetachableModel<Configuration>() {

			@Override
			protected Configuration load() {
				if (overrideConfigurationId != null)
					return ConfigurationManager.instance.load(overrideConfigurationId);
				else
					return null;
			}
			
		};
		
		boolean enabled;
		
		if (settingName != null) {
			// Permission is checked on the configuration the link will point to: the overriding
			// one when the current configuration declares the setting and is overridden, the
			// declaring one otherwise.
			if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null) 
				enabled = SecurityHelper.hasPermission(getOverrideConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name());
			else
				enabled = SecurityHelper.hasPermission(getDeclareConfiguration(), ConfigurationPermission.ACCESS_SETTINGS.name());
		} else {
			if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null) 
				enabled = SecurityHelper.hasPermission(getOverrideConfiguration());
			else
				enabled = SecurityHelper.hasPermission(getDeclareConfiguration());
		}
		
		Link<Void> link;
		
		// The link target follows the same choice as the permission check, to the setting page
		// when a setting name is given and to the overview otherwise.
		if (settingName != null) {
			if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null) {
				link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(getOverrideConfiguration().getId(), settingName));
			} else {
				link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(getDeclareConfiguration().getId(), settingName));
			}
		} else {
			if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null) {
				link = new BookmarkablePageLink<Void>("link", ConfigurationOverview.class, 
						ConfigurationOverview.params4(getOverrideConfiguration().getId()));
			} else {
				link = new BookmarkablePageLink<Void>("link", ConfigurationOverview.class, 
						ConfigurationOverview.params4(getDeclareConfiguration().getId()));
			}
		} 
		add(link);

		// A link without permission stays in place but is disabled, so the icon and tooltip still
		// tell the user where the setting comes from.
		link.setEnabled(enabled);
		
		// A pencil icon marks an overridden setting and the sort icon marks an inherited one; a
		// disabled link's icon also gets the "text-light" class.
		link.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

			@Override
			public SvgIconType getObject() {
				if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null)
					return IconFontIcon.pencil;
				else
					return FontAwesomeIcon.fa_sort_amount_up_alt;
			}
			
		}).add(AttributeAppender.append("class", enabled?"":"text-light")));
		
		// The tooltip wording depends on both the enabled flag and the override case, giving four
		// possible messages.
		link.add(AttributeModifier.replace("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				if (enabled) {
					if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null)
						return "Click to visit '" + getOverrideConfiguration().getPathName() + "' whose setting is overriden.";
					else
						return "Click to visit '" + getDeclareConfiguration().getPathName() + "' from which this setting is inherited.";
				} else {
					if (declareConfigurationId.equals(Context.getConfiguration().getId()) && overrideConfigurationId != null)
						return "This setting overrides setting defined in '" + getOverrideConfiguration().getPathName() + "'.";
					else
						return "This setting is inherited from '" + getDeclareConfiguration().getPathName() + "'";
				}
			}
			
		}));
		
		// When the current configuration declares the setting itself and nothing overrides it,
		// there is nothing to point to, so the panel is hidden.
		if (getDeclareConfiguration().getId().equals(Context.getConfiguration().getId()) && overrideConfigurationId == null)
			setVisible(false);
	}

	private Configuration getDeclareConfiguration() {
		return declareConfigurationModel.getObject();
	}
	
	private Configuration getOverrideConfiguration() {
		return overrideConfigurationModel.getObject();
	}

	/**
	 * Both models are detached before the superclass so the configurations are reloaded on the
	 * next request.
	 */
	@Override
	public void detachModels() {
		declareConfigurationModel.detach();
		overrideConfigurationModel.detach();
		
		super.detachModels();
	}
	
}
