/*
 * Wicket panel that shows a title label and, for each build in the given model, a link to that
 * build.
 */
package com.welremex.quickbuild.plugin.basis.web;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.web.component.build.BuildLink;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class StepBuildInfoPanel extends Panel {

	public StepBuildInfoPanel(String id, String title, IModel<List<Build>> buildsModel) {
		super(id);
		
		add(new Label("title", title));
		
		// The list is taken from buildsModel, so an empty list renders no items and no separators.
		add(new ListView<Build>("builds", buildsModel) {

			@Override
			protected void populateItem(ListItem<Build> item) {
				// separator goes before every build except the first one
				item.add(new WebMarkupContainer("separator").setVisible(item.getIndex() != 0));
				// The link receives the item's model rather than the Build itself, so it resolves
				// the build through the list item.
				item.add(new BuildLink("build", item.getModel()));
			}
			
		});
	}

}
