/*
 * Wicket panel that lists the local changes of the current build as rows of repository, action and
 * path. It reads them through LocalChangesBuildTabContribution.readLocalChanges, the same reader
 * the tab uses to count them, so the rows match the count in the tab title.
 */
package com.welremex.quickbuild.plugin.report.changes.localchanges;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.LocalChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Lists the paths a proof build added, modified and deleted from the requester's local changes,
 * grouped by repository.
 */
@SuppressWarnings("serial")
public class LocalChangesPanel extends Panel {

	public LocalChangesPanel(String id) {
		super(id);

		// A LoadableDetachableModel reloads the rows from the publish dir on each request and
		// drops them after it, so the list is not kept in the page between requests.
		add(new ListView<String[]>("changes", new LoadableDetachableModel<List<String[]>>() {

			@Override
			protected List<String[]> load() {
				// Rows follow the repository order of readLocalChanges; within a repository they
				// list additions, then modifications, then deletions. A repository with two adds
				// and one delete gives three rows: ADD, ADD, DELETE.
				List<String[]> rows = new ArrayList<String[]>();
				for (Map.Entry<String, LocalChange> entry : 
						LocalChangesBuildTabContribution.readLocalChanges(Context.getBuild()).entrySet()) {
					LocalChange change = entry.getValue();
					for (String each : change.getAddPaths())
						rows.add(new String[] {entry.getKey(), "ADD", each});
					for (String each : change.getModifyPaths())
						rows.add(new String[] {entry.getKey(), "MODIFY", each});
					for (String each : change.getDeletePaths())
						rows.add(new String[] {entry.getKey(), "DELETE", each});
				}
				return rows;
			}

		}) {

			@Override
			protected void populateItem(ListItem<String[]> item) {
				// Indexes 0, 1 and 2 are the repository, action and path, in the order load builds
				// each array.
				String[] row = item.getModelObject();
				item.add(new Label("repository", row[0]));
				item.add(new Label("action", row[1]));
				item.add(new Label("path", row[2]));
			}

		});
	}

}
