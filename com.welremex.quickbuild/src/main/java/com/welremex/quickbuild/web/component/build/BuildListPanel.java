/*
 * Lists builds with one row per build, and each row shows four items. These are the configuration
 * status, a link to the configuration overview, the build's status and a link to the build page.
 * The id, configuration path and version are captured once when the row is populated. Both links
 * recheck the current user's permission on each configure, and the status panel reloads the build
 * by id on every read.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.configuration.ConfigurationStatusPanel;
import com.welremex.quickbuild.web.page.build.BuildPage;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class BuildListPanel extends Panel {

	public BuildListPanel(String id, IModel<List<Build>> model) {
		super(id);
		
		add(new ListView<Build>("builds", model) {

			@Override
			protected void populateItem(final ListItem<Build> item) {
				final Build build = item.getModelObject();
				// The id is kept in a final local so the status model and click handler can
				// address the build without holding the entity captured here.
				final Long buildId = build.getId();
				item.add(new ConfigurationStatusPanel("configurationStatus", build.getConfiguration().getId()));
				
				Link<Void> link = new BookmarkablePageLink<Void>("configurationLink", ConfigurationOverview.class, 
						ConfigurationPage.params4(build.getConfiguration().getId())) {
					@Override
					protected void onConfigure() {
						super.onConfigure();
						// The link is disabled rather than hidden, so users without permission
						// still see the configuration path as text.
						setEnabled(SecurityHelper.hasPermission(Context.getUser(), 
								item.getModelObject().getConfiguration()));
					}
				};
				link.add(new Label("configurationPath", build.getConfiguration().getPathName()));
				item.add(link);
				
				item.add(new BuildStatusPanel("buildStatus", new AbstractReadOnlyModel<Build>() {

					@Override
					public Build getObject() {
						// Reloads on every read, so the status follows the persisted build rather
						// than the copy captured when the row was populated.
						return BuildManager.instance.load(buildId);
					}
					
				}));
				
				link = new Link<Void>("buildLink") {
					@Override
					public void onClick() {
						// Navigates with only the id, leaving the build page to load the build
						// itself.
						setResponsePage(BuildPage.class, BuildPage.params4(buildId));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						setEnabled(SecurityHelper.hasPermission(Context.getUser(), 
								item.getModelObject().getConfiguration()));
					}
				};
				link.add(new Label("buildVersion", build.getVersion()));
				item.add(link);
			}
			
		});
	}

}
