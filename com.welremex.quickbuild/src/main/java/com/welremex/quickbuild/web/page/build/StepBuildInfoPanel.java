/*
 * Renders a title and one build link per build in the model, with a separator markup element shown
 * before every link except the first.
 */
package com.welremex.quickbuild.web.page.build;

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
		
		add(new ListView<Build>("builds", buildsModel) {

			@Override
			protected void populateItem(ListItem<Build> item) {
				// Only index 0 hides its separator, so three builds render as link, separator,
				// link, separator, link.
				item.add(new WebMarkupContainer("separator").setVisible(item.getIndex() != 0));
				item.add(new BuildLink("build", item.getModel()));
			}
			
		});
	}

}
