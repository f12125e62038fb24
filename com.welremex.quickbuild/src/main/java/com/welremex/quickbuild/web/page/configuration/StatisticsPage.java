/*
 * Shows statistics for one configuration as tabs contributed by plugins, ordered by each
 * contribution's order. The selected tab path lives in indexed page parameters after the
 * configuration id, and named non-numeric parameters are handed to the panels. This lets a tab
 * state be bookmarked and rebuilt through the PageParameters constructor. Access requires
 * ACCESS_STATISTICS.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class StatisticsPage extends ConfigurationPage {

	private String[] tabIds;
	
	private Map<String, String> panelParams;
	
	/**
	 * Index 0 holds the configuration id and indices 1 and 2 hold the first two tab ids; further
	 * tab ids are dropped. Panel parameters become named pairs. For id 7, tabs {"a","b","c"} and
	 * {x=1}, the indexed values are 7, a, b, plus the named pair x=1.
	 */
	public static PageParameters params4(Long configurationId, String[] tabIds, Map<String, String> panelParams) {
		PageParameters params = new PageParameters();
		params.set(0, configurationId);
		if (tabIds != null && tabIds.length >= 1) {
			params.set(1, tabIds[0]);
			if (tabIds.length >= 2) 
				params.set(2, tabIds[1]);
		}
		if (panelParams != null) {
			for (Map.Entry<String, String> entry: panelParams.entrySet())
				params.add(entry.getKey(), entry.getValue());
		}
		return params;
	}
	
	public static PageParameters params4(Long configurationId, String[] tabIds) {
		return params4(configurationId, tabIds, null);
	}
	
	public static PageParameters params4(Long configurationId) {
		return params4(configurationId, null);
	}
	
	private static String[] getTabIds(PageParameters params) {
        List<String> tabIds = new ArrayList<String>();
        // Reads indexed slots 1 through 8. An absent slot is skipped while later ones are still
        // collected, and null is returned instead of an empty array.
        for (int i=1; i<9; i++) {
            String value = params.get(i).toString();
            if (value != null) {
            	tabIds.add(value);
            }
        }
        if (!tabIds.isEmpty())
        	return tabIds.toArray(new String[tabIds.size()]);
        else
        	return null;
	}
	
	private static Map<String, String> getPanelParams(PageParameters params) {
		Map<String, String> panelParams = new HashMap<String, String>();
		for (PageParameters.NamedPair pair: params.getAllNamed()) {
			// Named keys that parse as numbers are left out, so a key "5" is dropped while
			// "period" is kept. An empty result becomes null.
			if (!NumberUtils.isNumber(pair.getKey()))
				panelParams.put(pair.getKey(), pair.getValue());
		}
		if (!panelParams.isEmpty())
			return panelParams;
		else
			return null;
	}
	
	public StatisticsPage(PageParameters params) {
		this(Long.valueOf(params.get(0).toString()), getTabIds(params), getPanelParams(params));
	}
	
	public StatisticsPage(Long configurationId) {
		this(configurationId, (String[])null);
	}
	
    public StatisticsPage(Long configurationId, String[] tabIds) {
    	this(configurationId, tabIds, null);
    }

    public StatisticsPage(Long configurationId, String[] tabIds, Map<String, String> panelParams) {
    	super(configurationId);
        this.tabIds = tabIds;
        this.panelParams = panelParams;
    }
    
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<Tab> tabs = new ArrayList<Tab>();
		List<StatisticsTabContribution> contributions = new ArrayList<StatisticsTabContribution>();
		for (StatisticsTabContribution contribution: PluginManager.instance.getExtensions(StatisticsTabContribution.class)) 
			contributions.add(contribution);
		
		// Lower getOrder values sort first, so their tabs appear first. A contribution whose
		// getTabs returns null adds nothing.
		Collections.sort(contributions, new Comparator<StatisticsTabContribution>() {

			@Override
			public int compare(StatisticsTabContribution contrib1, StatisticsTabContribution contrib2) {
				return contrib1.getOrder() - contrib2.getOrder();
			}
			
		});

		for (StatisticsTabContribution contrib: contributions) {
			List<Tab> contribTabs = contrib.getTabs();
			if (contribTabs != null)
				tabs.addAll(contribTabs);
		}
		
		add(new TabbedPanel("statsTab", tabs, tabIds, panelParams) {
			
			@Override
			protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
				PageParameters params = new PageParameters();
		        // Each tab link encodes the full tab path as indexed parameters after the
		        // configuration id, which matches what getTabIds reads back. Panel parameters are
		        // not carried into these links.
		        params.set(0, getConfigurationId());
		        for (int i=1; i<=tabIds.length; i++)
		            params.set(i, tabIds[i-1]);
		        
				return new BookmarkablePageLink<Void>(linkId, StatisticsPage.class, params);
			}
			
		});
	}
	
	@Override
	protected boolean isAuthorized() {
		return SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STATISTICS.name());
	}
}
