/*
 * Shows a node's user attributes as a name/value list sorted by name. The panel's model holds the
 * `GridNode`. The list's detachable model reads the node's attribute map, turns each entry into a
 * `Pair` and sorts the pairs by key. `populateItem` then renders each pair as two labels.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class UserAttributePanel extends Panel {

	public UserAttributePanel(String panelId, IModel<GridNode> nodeModel) {
		super(panelId, nodeModel);
		
		// Because this model is detachable, the pairs are rebuilt from the node's current
		// attributes on each request cycle rather than stored in the session.
		add(new ListView<Pair<String, String>>("attributes", new LoadableDetachableModel<List<Pair<String, String>>>() {

			@Override
			protected List<Pair<String, String>> load() {
				List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
				
				GridNode node = (GridNode) UserAttributePanel.this.getDefaultModelObject();

				for (Map.Entry<String, String> entry: node.getUserAttributes().entrySet()) {
					nameValuePairs.add(new Pair<String, String>(entry.getKey(), entry.getValue().toString()));
				}
				// The sort uses the attribute name only. With keys "os" and "arch", "arch" is
				// listed first.
				Collections.sort(nameValuePairs, new Comparator<Pair<String, String>>() {

					@Override
					public int compare(Pair<String, String> pair1,
							Pair<String, String> pair2) {
						return pair1.getFirst().compareTo(pair2.getFirst());
					}
					
				});
				
				return nameValuePairs;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<Pair<String, String>> item) {
				Pair<String, String> nameValuePair = item.getModelObject();
				item.add(new Label("name", nameValuePair.getFirst()));
				item.add(new Label("value", nameValuePair.getSecond()));
			}
			
		});
	}

}
