/*
 * Loads the sorted addresses of all user agents into a detachable model, then looks each node up
 * again by address while filling its row with user, host and last pulse. A node that is gone by
 * the second lookup still gets its row and link, with empty details. The empty-state marker reads
 * the same model.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Lists the connected user agents with their users; each links to the agent's own tab.
 */
@SuppressWarnings("serial")
public class UserAgentsOverview extends Panel {

	public UserAgentsOverview(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final LoadableDetachableModel<List<String>> addressesModel = new LoadableDetachableModel<List<String>>() {

			@Override
			protected List<String> load() {
				// Only addresses are held, so each row reads the node's state at render time.
				List<String> addresses = new ArrayList<>();
				for (GridNode each: AgentManager.instance.getUserAgents())
					addresses.add(each.getAddress());
				Collections.sort(addresses, new Comparator<String>() {

					@Override
					public int compare(String address1, String address2) {
						return address1.compareTo(address2);
					}
					
				});
				return addresses;
			}
			
		};
		
		add(new ListView<String>("agents", addressesModel) {

			@Override
			protected void populateItem(ListItem<String> item) {
				String address = item.getModelObject();
				GridNode node = AgentManager.instance.getAgentByAddress(address);
				
				BookmarkablePageLink<Void> link = new BookmarkablePageLink<Void>("link", GridPage.class, GridPage.params4(address));
				link.add(new Label("address", address));
				item.add(link);
				
				// Every detail defaults to an empty string, so a missing node, user, host name or
				// pulse renders as a blank cell.
				String userName = "";
				String hostName = "";
				String lastPulse = "";
				if (node != null) {
					User user = node.getUser();
					if (user != null)
						userName = user.getDisplayName();
					if (node.getHostName() != null)
						hostName = node.getHostName();
					if (node.getLastPulse() != null)
						lastPulse = DateUtils.formatDateTime(node.getLastPulse());
				}
				item.add(new Label("user", userName));
				item.add(new Label("hostName", hostName));
				item.add(new Label("lastPulse", lastPulse));
			}
			
		});
		
		add(new WebMarkupContainer("noAgents") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Shares the cached list with the view, so the emptiness check triggers no second
				// load within the request.
				setVisible(addressesModel.getObject().isEmpty());
			}
			
		});
	}
	
}
