/*
 * Shows the grid node's system attributes as name and value rows, sorted by name in ascending
 * string order.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class SystemAttributePanel extends Panel {

	public SystemAttributePanel(String id, IModel<GridNode> model) {
		super(id, model);
		
		// Rebuilt from the node's current attributes on each load, with each map entry copied into
		// a name/value pair.
		add(new ListView("attributes", new LoadableDetachableModel() {

			@Override
			protected Object load() {
				List<Pair<String, String>> nameValuePairs = new ArrayList<>();
				GridNode node = (GridNode) getDefaultModelObject();
				for (Map.Entry<String, String> entry: node.getSystemAttributes().entrySet()) {
					nameValuePairs.add(new Pair<String, String>(entry.getKey(), entry.getValue().toString()));
				}
				// Names are compared with String.compareTo, so the ordering is case-sensitive and
				// uppercase names sort before lowercase ones.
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
			protected void populateItem(ListItem item) {
				// Each row holds one pair; the cast is needed because the list view and its model
				// use raw types.
				Pair<String, String> nameValuePair = (Pair<String, String>) item.getModelObject();
				item.add(new Label("name", nameValuePair.getFirst()));
				item.add(new Label("value", nameValuePair.getSecond()));
			}
			
		});
	}

}
