/*
 * Shows the plugins from PluginManager grouped by category, in enum order and sorted by name
 * within each category. Each plugin gets a status icon and links to enable, disable or configure
 * it. The plugin list comes from a detachable model that loads it when first read in a request and
 * is filtered per category. Enable and disable change the plugin's flag and redraw the whole
 * container by Ajax, so icons, colours and link visibility are recomputed. A jQuery live filter
 * script is bound to the plugin filter field and the table rows.
 */
package com.welremex.quickbuild.web.page.administration.plugin;

import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

@SuppressWarnings("serial")
public class PluginManagement extends AdministrationPage {
	
	/**
	 * Kept as a field so the Ajax links can add it to their response and redraw every category at
	 * once; it outputs its markup id for that.
	 */
	private WebMarkupContainer container;
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		setDefaultModel(new LoadableDetachableModel() {

			@Override
			protected Object load() {
				return PluginManager.instance.getPlugins();
			}
			
		});
		
		container = new WebMarkupContainer("pluginsContainer");
		container.setOutputMarkupId(true);
		add(container);
		
		ListView categories = new ListView("categories", Arrays.asList(PluginCategory.values())) {

			@Override
			protected void populateItem(ListItem item) {
				PluginCategory category = (PluginCategory) item.getModelObject();

				List<Plugin> plugins = getPluginsOfCategory(category);
				// A category with no plugins is hidden and gets no child components, so neither
				// its heading nor its table renders.
				if (plugins.isEmpty()) {
					item.setVisible(false);
				} else {
					item.add(new Label("categoryName", category.displayName()));
					item.add(createPluginList(plugins));
				}
			}
			
		};
		container.add(categories);
	}
	
	private Component createPluginList(List<Plugin> plugins) {
		return new ListView<Plugin>("plugins", plugins) {

			@Override
			protected void populateItem(final ListItem<Plugin> item) {
				// Alternates row classes by index: rows 0, 2 and 4 get even, rows 1 and 3 get odd.
				item.add(new AttributeModifier("class", item.getIndex()%2==0?"even":"odd"));
				
				Plugin plugin = item.getModelObject();
				
				final Label nameLabel = new Label("name", plugin.getName());
				item.add(nameLabel);
				item.add(new Label("version", plugin.getVersion()));
				item.add(new Label("vendor", plugin.getVendor()));
				// Icon and colour come from models evaluated at render time, so an Ajax redraw
				// shows the new status: ENABLED is green, DISABLED red, and NEED_CONFIGURE gets
				// the warning class.
				item.add(new SvgIcon("status", new AbstractReadOnlyModel<SvgIconType>() {

					@Override
					public SvgIconType getObject() {
						PluginStatus status = getPluginStatus(item.getModelObject());
						return status.icon;
					}
					
				}).add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						PluginStatus status = getPluginStatus(item.getModelObject());
						switch (status) {
						case ENABLED:
							return "text-green";
						case DISABLED:
							return "text-red";
						default:
							return "text-warning";
						}
					}
					
				})));
				
				AjaxLink enableLink = new AjaxLink("enable") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						Plugin plugin = item.getModelObject();
						// Enabling is refused with only a session warning when the plugin has a
						// setting class but no stored setting; the container is not redrawn in
						// that case.
						if (plugin.getSettingClass() != null && plugin.getSetting(false) == null)
							getSession().warn("This plugin can not be enabled unless it is configured.");
						else {
							plugin.setEnabled(true);
							target.add(container);
						}
					}
					
				};
				item.add(enableLink);
				enableLink.setVisible(!plugin.isEnabled());
				
				AjaxLink disableLink = new AjaxLink("disable") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						Plugin plugin = item.getModelObject();
						plugin.setEnabled(false);
						target.add(container);
					}
					
				};
				item.add(disableLink);
				// Plugins in the SYSTEM category may show an enable link but never get a disable
				// link.
				disableLink.setVisible(plugin.isEnabled() && plugin.getCategory() != PluginCategory.SYSTEM);
				
				Link configureLink = new Link("configure") {

					@Override
					public void onClick() {
						Plugin plugin = item.getModelObject();
						setResponsePage(plugin.getSettingEditPage());
					}
					
				};
				
				// Only plugins with a setting class have anything to configure; the page to open
				// comes from the plugin itself.
				configureLink.setVisible(plugin.getSettingClass() != null);
				item.add(configureLink);
			}
			
		};
	}
	
	@SuppressWarnings("unchecked")
	private List<Plugin> getAllPlugins() {
		return (List<Plugin>) getDefaultModelObject();
	}

	private List<Plugin> getPluginsOfCategory(PluginCategory category) {
		List<Plugin> plugins = new ArrayList<Plugin>();
		for (Plugin each: getAllPlugins()) {
			if (each.getCategory() == category)
				plugins.add(each);
		}
		Collections.sort(plugins, new Comparator<Plugin>() {

			@Override
			public int compare(Plugin first, Plugin second) {
				return first.getName().compareTo(second.getName());
			}
			
		});
		return plugins;
	}
	
	private enum PluginStatus {
		ENABLED(FontAwesomeIcon.fa_check_circle), NEED_CONFIGURE(FontAwesomeIcon.fa_question_circle), DISABLED(FontAwesomeIcon.fa_ban);
		
		SvgIconType icon;
		
		PluginStatus(SvgIconType icon) {
			this.icon = icon;
		}
	}
	
	/**
	 * Missing configuration takes precedence over the enabled flag, so an enabled plugin whose
	 * setting is absent shows as NEED_CONFIGURE.
	 */
	private PluginStatus getPluginStatus(Plugin plugin) {
		if (plugin.getSettingClass() != null && plugin.getSetting(false) == null) { 
			return PluginStatus.NEED_CONFIGURE;
		} else if (plugin.isEnabled()) {
			return PluginStatus.ENABLED;
		} else {
			return PluginStatus.DISABLED;
		}
	}
	
	private static final ResourceReference LIVEFILTER_JS = new JavaScriptResourceReference(PluginManagement.class, "jquery.livefilter.js");
	
	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		response.renderJavaScriptReference(LIVEFILTER_JS);
		
		// Binds liveFilter, from the script referenced above, to the #plugin-filter-field input
		// and the tr rows of the table with classes records and plugins, once the DOM is ready.
		String script = "$('.records.plugins').liveFilter('#plugin-filter-field', 'tr')";
		response.renderOnDomReadyJavaScript(script);
	}

}
