/*
 * Builds the settings page of a configuration as a set of tabs and keeps the selected tab path in
 * the URL. Fixed tabs come first. Tabs for enabled plugins that declare a setting class follow,
 * grouped by their first category. The Advanced tab comes last. Indexed page parameters hold the
 * configuration id at index 0 and the selected tab ids after it. The static helpers build these
 * parameters so that other pages can link straight to one plugin's tab.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class ConfigurationSettingPage extends ConfigurationPage {

	/**
	 * Path of selected tab ids, outermost first, handed to the tabbed panel. Every constructor
	 * sets it to at least one entry, "general" when nothing was given.
	 */
	private String[] settingNames;
	
	/**
	 * When non-null, the General tab shows an editor for this configuration instead of the
	 * read-only panel.
	 */
	private Configuration configurationToEdit;
	
	private Long configurationIdToCopy;
	
	private PageBack pageback;
	
	public ConfigurationSettingPage(PageParameters params) {
		// Index 0 of the indexed parameters is always the configuration id. The setting names come
		// from the remaining indexes.
		this(Long.valueOf(params.get(0).toLong()), decodeSettingNames(params));
	}
	
	/**
	 * Reads indexes 1 and up as tab ids and falls back to "general" when there are none. For
	 * example, [12, "steps"] gives {"steps"} and [12] gives {"general"}.
	 */
	private static String[] decodeSettingNames(PageParameters params) {
		List<String> settingNames = new ArrayList<>();
		for (int i=1; i<params.getIndexedCount(); i++)
			settingNames.add(params.get(i).toString());
		
		if (settingNames.isEmpty())
			settingNames.add("general");
		return settingNames.toArray(new String[0]);
	}
	
	public static PageParameters params4(Long configurationId, String settingName) {
		PageParameters params = new PageParameters();
		params.set(0, configurationId);
		// A null setting name leaves only the id, so the page opens on its default "general" tab.
		if (settingName != null)
			params.set(1, settingName);
		return params;
	}

	/**
	 * Writes the id at index 0 and shifts each name up by one. For example, (7, {"grp", "my_tab"})
	 * gives [7, "grp", "my_tab"]. A null array yields only the id.
	 */
	public static PageParameters params4(Long configurationId, String[] settingNames) {
		PageParameters params = new PageParameters();
		params.set(0, configurationId);
		if (settingNames != null) {
			for (int i=0; i<settingNames.length; i++)
				params.set(i+1, settingNames[i]);
		}
		return params;
	}
	
	public ConfigurationSettingPage(Long configurationId) {
		this(configurationId, new String[]{"general"});
	}

	@Override
	protected boolean isAuthorized() {
		// Access checks only the ACCESS_SETTINGS permission name, without passing any
		// configuration to the check.
		return SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_SETTINGS.name());
	}
	
	public ConfigurationSettingPage(Long configurationId, String[] settingNames) {
		super(configurationId);
		this.settingNames = settingNames;
	}

	/**
	 * Used to edit a configuration, which may be new, or a copy of one. The General tab is always
	 * selected first.
	 */
	public ConfigurationSettingPage(Configuration configurationToEdit, Long configurationIdToCopy, PageBack pageback) {
		// A configuration that reports isNew is based on its parent's id instead of its own.
		super(configurationToEdit.isNew()?configurationToEdit.getParent().getId():configurationToEdit.getId());
		settingNames = new String[]{"general"};
		
		this.pageback = pageback;
		this.configurationToEdit = configurationToEdit;
		this.configurationIdToCopy = configurationIdToCopy;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<Tab> tabs = new ArrayList<>();
		tabs.add(new Tab("general", "General Setting") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				// Decided lazily when the tab's panel is requested, so it reflects the fields set
				// by whichever constructor ran.
				if (configurationToEdit != null) {
					return new GeneralSettingEdit(panelId, configurationToEdit, configurationIdToCopy, pageback);
				} else {
					return new GeneralSettingPanel(panelId);
				}
			}
			
		});
		
		tabs.add(new Tab("repositories", "Repositories") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new RepositoriesPanel(panelId);
			}
			
		});
		
		tabs.add(new Tab("steps", "Steps") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new StepsPanel(panelId);
			}
			
		});
		
		tabs.add(new Tab("variables", "Variables") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new VariablesPanel(panelId);
			}
			
		});
		
		tabs.add(new Tab("promotions", "Promotions") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new PromotionsPanel(panelId);
			}
			
		});
		
		tabs.add(new Tab("notifications", "Notifications") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new NotificationsPanel(panelId);
			}
			
		});
		
		tabs.add(new Tab("aggregations", "Aggregations") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new AggregationsPanel(panelId);
			}
		});
		
		// Groups plugin tabs by category. A category's order is the smallest order among its
		// plugins, so a category holding plugins of order 5 and 2 gets order 2.
		List<CategoryInfo> categoryInfos = new ArrayList<>();
		
		for (final Plugin plugin: PluginManager.instance.getPlugins()) { 
			if (plugin.isEnabled() && plugin.getConfigurationSettingClass() != null) {
				String category;
				String[] categories = EditorHelper.getCategory(plugin.getConfigurationSettingClass());
				// Only the first declared category counts. An empty string marks plugins that get
				// top-level tabs rather than a group.
				if (categories.length == 0)
					category = "";
				else
					category = categories[0];
				int order = EditorHelper.getOrder(plugin.getConfigurationSettingClass());

				// The first plugin seen creates the category with its own order. Later plugins can
				// only lower it.
				CategoryInfo categoryInfo = getCategoryInfo(categoryInfos, category);
				if (categoryInfo == null) {
					categoryInfo = new CategoryInfo();
					categoryInfo.setName(category);
					categoryInfo.setOrder(order);
					categoryInfos.add(categoryInfo);
				} else if (order < categoryInfo.getOrder()){
					categoryInfo.setOrder(order);
				}
				categoryInfo.getPlugins().add(plugin);
			}
		}
		
		// Sorts categories by ascending order, which fixes where each group or ungrouped tab sits
		// among the plugin tabs.
		Collections.sort(categoryInfos, new Comparator<CategoryInfo>() {

			@Override
			public int compare(CategoryInfo o1, CategoryInfo o2) {
				return o1.getOrder()-o2.getOrder();
			}
			
		});
		
		for (CategoryInfo info: categoryInfos) {
			// Sorts plugins inside one category by their setting class's order.
			Collections.sort(info.getPlugins(), new Comparator<Plugin>() {

				@Override
				public int compare(Plugin o1, Plugin o2) {
					return EditorHelper.getOrder(o1.getConfigurationSettingClass())-
							EditorHelper.getOrder(o2.getConfigurationSettingClass());
				}
				
			});

			List<Tab> childTabs = new ArrayList<>();
			for (final Plugin plugin: info.getPlugins()) {
				childTabs.add(new Tab(EditorHelper.getName(plugin.getConfigurationSettingClass())) {

					@Override
					public Panel getPanel(String panelId, Map<String, String> data) {
						// The plugin builds its own panel only when the tab is shown.
						return plugin.getConfigurationSettingPanel(panelId);
					}
					
				});
			}
			// Named categories become one grouping tab. The unnamed category's tabs are inserted
			// directly at its sorted position.
			if (info.getName().length() != 0) {
				tabs.add(new GroupingTab(info.getName(), childTabs));
			} else {
				tabs.addAll(childTabs);
			}
		}
		
		tabs.add(new Tab("advanced", "Advanced Setting") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> data) {
				return new AdvancedSettingPanel(panelId);
			}
			
		});
		
		add(new TabbedPanel("settingTab", tabs, settingNames) {

			@Override
			protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
				// Each tab link is a bookmarkable URL made of the current context configuration's
				// id plus the clicked tab path. Switching tabs therefore reloads this page through
				// the PageParameters constructor.
				PageParameters params = params4(Context.getConfiguration().getId(), tabIds);
				return new BookmarkablePageLink<Void>(linkId, ConfigurationSettingPage.class, params);
			}
			
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				String cssClasses = tag.getAttribute("class");
				if (cssClasses == null)
					cssClasses = "";
				// Adds the selected top-level tab id as a CSS class. For example, class "tabs"
				// becomes "tabs general".
				cssClasses += " " + settingNames[0];
				tag.put("class", cssClasses);
			}
			
		});
	}

	@Override
	protected PageParameters getPageParameters(Long configurationId) {
		// Keeps the currently selected setting names while substituting the given configuration
		// id.
		return ConfigurationSettingPage.params4(configurationId, settingNames);
	}
	
	public static String getSettingName(Plugin plugin) {
		return toSettingName(EditorHelper.getName(plugin.getConfigurationSettingClass()));
	}
	
	public static String toSettingName(String settingTitle) {
		// Lowercases a title and turns spaces into underscores. For example, "Build Stats" becomes
		// "build_stats".
		return settingTitle.toLowerCase().replace(' ', '_');
	}

	/**
	 * Linear search by exact name. It returns null when no category of that name has been
	 * collected yet.
	 */
	private CategoryInfo getCategoryInfo(List<CategoryInfo> categoryInfos, String name) {
		for (CategoryInfo each: categoryInfos) {
			if (each.getName().equals(name))
				return each;
		}
		
		return null;
	}

	/**
	 * Builds parameters for the current context configuration that open one plugin's tab. With a
	 * category the result is [id, category_name, setting_name], and without one it is [id,
	 * setting_name]. The category goes through the same lowercase and underscore conversion as the
	 * setting name.
	 */
	public static PageParameters getSettingPageParams(Plugin plugin) {
		PageParameters params;
		String[] categories = EditorHelper.getCategory(plugin.getConfigurationSettingClass());
		String settingName = toSettingName(EditorHelper.getName(plugin.getConfigurationSettingClass()));
		
		if (categories.length != 0) {
			params = params4(Context.getConfiguration().getId(), new String[]{
					categories[0].toLowerCase().replace(' ', '_'), settingName});
		} else {
			params = params4(Context.getConfiguration().getId(), settingName);
		}
		return params;
	}
	
	/**
	 * Collects one category's name, its smallest plugin order and its plugins while the tabs are
	 * assembled.
	 */
	private static class CategoryInfo {
		private String name;
		
		private int order;
		
		private List<Plugin> plugins = new ArrayList<>();
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public List<Plugin> getPlugins() {
			return plugins;
		}
		
	}

}
