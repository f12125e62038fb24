/*
 * Passes the search text to MainPage and builds a detachable model. On each request the model
 * scans getConfigurations(), keeps the configurations whose name or path name matches and that the
 * user has permission for, and sorts them by path name. The list view and the empty-state
 * container both read this model, so the scan runs at most once per request and its result is
 * dropped on detach.
 */
package com.welremex.quickbuild.web.page.find;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Lists the accessible configurations matching the quick search text. The text matches a 
 * configuration when its name or path contains it, ignoring case; with '*' in the text, the 
 * whole name or path must match it as a wildcard pattern.
 */
@SuppressWarnings("serial")
public class FoundConfigurationsPage extends MainPage {

	public FoundConfigurationsPage(String searchString) {
		super(searchString);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final LoadableDetachableModel<List<Configuration>> foundModel = new LoadableDetachableModel<List<Configuration>>() {

			@Override
			protected List<Configuration> load() {
				List<Configuration> found = new ArrayList<>();
				// A blank search text yields an empty list, which shows the no-configurations
				// marker.
				String searchString = StringUtils.trimToNull(getSearchString());
				if (searchString != null) {
					for (Configuration each: getConfigurations().values()) {
						// A configuration is added at most once even when both its name and its
						// path match.
						if ((matches(each.getName(), searchString) || matches(each.getPathName(), searchString)) 
								&& SecurityHelper.hasPermission(each)) {
							found.add(each);
						}
					}
				}
				Collections.sort(found, new Comparator<Configuration>() {

					@Override
					public int compare(Configuration configuration1, Configuration configuration2) {
						// String order is case-sensitive, so upper-case letters sort before
						// lower-case ones.
						return configuration1.getPathName().compareTo(configuration2.getPathName());
					}
					
				});
				return found;
			}
			
		};
		
		// Shows the text as entered, before trimming.
		add(new Label("searchString", getSearchString()));
		
		add(new ListView<Configuration>("configurations", foundModel) {

			@Override
			protected void populateItem(ListItem<Configuration> item) {
				Configuration configuration = item.getModelObject();
				BookmarkablePageLink<Void> link = new BookmarkablePageLink<Void>("link", 
						ConfigurationOverview.class, ConfigurationPage.params4(configuration.getId()));
				link.add(new Label("path", configuration.getPathName()));
				item.add(link);
				item.add(new Label("description", configuration.getPlainDescription()));
			}
			
		});
		
		add(new WebMarkupContainer("noConfigurations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(foundModel.getObject().isEmpty());
			}
			
		});
	}
	
	/**
	 * With a '*' the pattern must cover the whole value, ignoring case: "*build" matches "Nightly
	 * Build" but not "build-all". Without one it is a substring test, so "build" matches both.
	 * Since wildcard matching is used only when a '*' is present, '?' is treated as a wildcard
	 * only in that case.
	 */
	private static boolean matches(String value, String searchString) {
		if (value == null)
			return false;
		if (searchString.indexOf('*') != -1)
			return FilenameUtils.wildcardMatch(value, searchString, IOCase.INSENSITIVE);
		else
			return value.toLowerCase().contains(searchString.toLowerCase());
	}

	@Override
	protected String getPageTitle() {
		return "Found Configurations - QuickBuild";
	}
	
}
