/*
 * Builds the menu afresh each time it is shown. It starts with the seven built-in tabs in fixed
 * order. Then, after a divider, come the enabled plugins that have a configuration setting class,
 * sorted by EditorHelper.getOrder. Last come a divider and the advanced tab. Every entry renders a
 * bookmarkable link to ConfigurationSettingPage, with parameters made from the configuration id
 * and the entry's tab path.
 */
package com.welremex.quickbuild.web.behavior.menu;

import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A menu linking to the tabs of the setting page of a configuration: the built-in settings, the
 * settings of enabled plugins, and the advanced settings.
 */
@SuppressWarnings("serial")
public class SettingMenuBehavior extends MenuBehavior {

	/**
	 * Pairs of tab name, used as the tab path in the page parameters, and menu title, listed in
	 * menu order.
	 */
	private static final String[][] BUILTIN_SETTINGS = new String[][] {
		{"general", "General Setting"}, {"repositories", "Repositories"}, {"steps", "Steps"}, 
		{"variables", "Variables"}, {"promotions", "Promotions"}, {"notifications", "Notifications"}, 
		{"aggregations", "Aggregations"}};
	
	/**
	 * Passed unchanged to params4 for every link of the menu.
	 */
	private final Long configurationId;
	
	public SettingMenuBehavior(Long configurationId) {
		this.configurationId = configurationId;
	}
	
	@Override
	protected List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<>();
		for (String[] setting: BUILTIN_SETTINGS)
			menuItems.add(newSettingItem(setting[1], new String[]{setting[0]}));

		List<Plugin> plugins = new ArrayList<>();
		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.isEnabled() && plugin.getConfigurationSettingClass() != null)
				plugins.add(plugin);
		}
		// Collections.sort is stable, so plugins with the same order stay in the order
		// PluginManager returned them.
		Collections.sort(plugins, new Comparator<Plugin>() {

			@Override
			public int compare(Plugin plugin1, Plugin plugin2) {
				return Integer.compare(EditorHelper.getOrder(plugin1.getConfigurationSettingClass()), 
						EditorHelper.getOrder(plugin2.getConfigurationSettingClass()));
			}
			
		});
		// The divider before the plugins is only added when at least one plugin qualifies, so two
		// dividers never follow each other.
		if (!plugins.isEmpty())
			menuItems.add(MenuItem.newDividerItem());
		for (Plugin plugin: plugins) {
			// Same tab path as ConfigurationSettingPage uses: the first category, if any, then the
			// setting name.
			String[] categories = EditorHelper.getCategory(plugin.getConfigurationSettingClass());
			String settingName = ConfigurationSettingPage.getSettingName(plugin);
			String title = EditorHelper.getName(plugin.getConfigurationSettingClass());
			// Only the first category counts. For example, categories {"Reports", "Charts"} give
			// the title "Reports > " followed by the setting's name, and "Charts" is ignored.
			if (categories.length != 0) {
				menuItems.add(newSettingItem(categories[0] + " > " + title, 
						new String[]{ConfigurationSettingPage.toSettingName(categories[0]), settingName}));
			} else {
				menuItems.add(newSettingItem(title, new String[]{settingName}));
			}
		}
		
		// Always added, so the advanced tab stays apart from the built-in tabs even when no plugin
		// qualifies.
		menuItems.add(MenuItem.newDividerItem());
		menuItems.add(newSettingItem("Advanced Setting", new String[]{"advanced"}));
		return menuItems;
	}
	
	private MenuItem newSettingItem(final String title, final String[] settingNames) {
		return new MenuItem() {

			@Override
			public Component render(String componentId) {
				// The parameters are built at render time from the captured configuration id and
				// tab path.
				PageParameters params = ConfigurationSettingPage.params4(configurationId, settingNames);
				return new BookmarkableTextLink(componentId, title, ConfigurationSettingPage.class, params);
			}
			
		};
	}
	
}
