/*
 * Shows a test launch's attribute map as name/value rows sorted by name. The info block is shown
 * when a map is given, and the warn block when it is null. The entries are copied into Property
 * objects once, in the constructor.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class TestAttributesPanel extends Panel {

	public TestAttributesPanel(String panelId, Map<String, String> attributes) {
		super(panelId);

		add(new WebMarkupContainer("info").setVisible(attributes != null));
		add(new WebMarkupContainer("warn").setVisible(attributes == null));
		
		// A null map leaves this list empty, so the list view renders no rows.
		final List<Property> properties = new ArrayList<>();
		if (attributes != null) {
			for (Map.Entry<String, String> entry: attributes.entrySet()) {
				properties.add(new Property(entry.getKey(), entry.getValue()));
			}
		}

		ListView<Property> attrsView = new ListView<Property>("properties", new LoadableDetachableModel<List<Property>>() {

			@Override
			protected List<Property> load() {
				// Sorts the same list in place on every load. String.compareTo is case-sensitive,
				// so "Zeta" sorts before "alpha".
				Collections.sort(properties, new Comparator<Property>() {

					@Override
					public int compare(Property prop1, Property prop2) {
						return prop1.getName().compareTo(prop2.getName());
					}
					
				});
				return properties;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<Property> item) {
				Property property = item.getModelObject();
				item.add(new Label("name", property.getName()));
				item.add(new Label("value", property.getValue()));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(properties != null);
			}

		};
		add(attrsView);
	}

}
