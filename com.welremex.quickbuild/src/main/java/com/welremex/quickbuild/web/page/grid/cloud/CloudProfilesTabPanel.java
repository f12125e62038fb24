/*
 * Chooses what the cloud profile tab shows from the page's indexed parameters. If slot 1 is empty
 * or "overview", the profile list appears, and "new" opens an editor on a blank profile. A numeric
 * id loads that profile from CacheManager, and slot 2 then acts as the tab. The title label and
 * title link are set to match, and the link is disabled on the list itself.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.google.common.base.Strings;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.web.page.grid.GridPage;

import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class CloudProfilesTabPanel extends Panel {
    private static final long serialVersionUID = -9188649503814708708L;

    public CloudProfilesTabPanel(String id) {
        super(id);
    }

    @Override
    protected void onInitialize() {
    	super.onInitialize();
        
    	PageParameters params = getPage().getPageParameters();
    	
    	String param1 = params.get(1).toString();
    	
    	BookmarkablePageLink<Void> titleLink = new BookmarkablePageLink<Void>("titleLink", GridPage.class, GridPage.params4Profile());
    	add(titleLink);
    	
    	if (Strings.isNullOrEmpty(param1) || "overview".equalsIgnoreCase(param1)) {
    		add(new CloudProfilesOverviewPanel("content"));
    		add(new Label("title").setVisibilityAllowed(false));
    		titleLink.setEnabled(false);
    	} else if ("new".equalsIgnoreCase(param1)) {
    		add(new CloudProfileEdit("content", new CloudProfile(), null));
    		add(new Label("title", "New Profile"));
    	} else {
    		// If slot 1 is neither a keyword nor a number, the request restarts at the profile
    		// root instead of going on with id 0.
    		Long id = 0L;
    		try {
    			id = Long.parseLong(param1);
    		} catch (NumberFormatException e) {
    			throw new RestartResponseAtInterceptPageException(GridPage.class, GridPage.params4Profile());
    		}
    		
    		String tab = "overview";
            	
    		// Slot 2 is read only when there are more than two indexed values. For example, three
    		// values with "12" at slot 1 and "copy" at slot 2 open the copy editor for profile 12,
    		// while with two values the tab stays "overview".
    		int count = params.getIndexedCount();
    		if (count > 2)
    			tab = params.get(2).toString("overview").toLowerCase();

    		CloudProfile profile = CacheManager.instance.getCloudProfile(id);
    		String title = profile.getName();
    		
    		switch (tab) {
    		case "edit":
    			add(new CloudProfileEdit("content", profile, null));
    			break;    			
    		case "copy":
    			CloudProfile duplicated = CloudProfileManager.instance.copyAsNew(profile);
    			add(new CloudProfileEdit("content", duplicated, null));
    			title = "New profile from [ " + title + " ]";
    			break;
    		// Any other tab, including "overview", goes to CloudProfilePanel, which receives the
    		// tab name.
    		default:
        		add(new CloudProfilePanel("content", profile, tab, null));
    		}
    		add(new Label("title", title));
    	}
    }
    
}
