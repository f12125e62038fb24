/*
 * Shows, for each node, why a step does not match it. The constructor turns a map of node address
 * to reason strings into entries sorted by address and keeps that list in the panel. onInitialize
 * then renders the list in an Ajax-paged table of 25 rows, with each node linking to its grid
 * page.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackDefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class StepWaitReasonsPanel extends Panel {

	private final List<NodeReasonEntry> reasons = new ArrayList<StepWaitReasonsPanel.NodeReasonEntry>();
	
	public StepWaitReasonsPanel(String id, final Map<String, List<String>> waitReasons) {
		super(id);

		// Each map entry becomes one row, so an empty map yields an empty table.
		for (Map.Entry<String, List<String>> entry: waitReasons.entrySet())
			reasons.add(new NodeReasonEntry(entry.getKey(), entry.getValue()));
		
		Collections.sort(reasons, new Comparator<NodeReasonEntry>() {

			@Override
			public int compare(NodeReasonEntry o1, NodeReasonEntry o2) {
				// Addresses compare as plain strings, so "node10" sorts before "node2".
				return o1.getNodeAddress().compareTo(o2.getNodeAddress());
			}
			
		});
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<IColumn<NodeReasonEntry>> columns = new ArrayList<IColumn<NodeReasonEntry>>();
		columns.add(new AbstractColumn<NodeReasonEntry>(new Model<String>("Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<NodeReasonEntry>> cellItem,
					String componentId, IModel<NodeReasonEntry> rowModel) {
				// The link opens GridPage for this node, passing "user_attributes" as the second
				// argument to params4.
				cellItem.add(new BookmarkableTextLink(componentId, 
						rowModel.getObject().getNodeAddress(), 
						GridPage.class, 
						GridPage.params4(rowModel.getObject().getNodeAddress(), "user_attributes")));
			}
			
		});
		
		columns.add(new AbstractColumn<NodeReasonEntry>(new Model<String>("Not Matching Reason")) {

			@Override
			public void populateItem(Item<ICellPopulator<NodeReasonEntry>> cellItem,
					String componentId, IModel<NodeReasonEntry> rowModel) {
				// All reasons for a node share one cell, one reason per line.
				cellItem.add(new MultilineText(componentId, StringUtils.join(rowModel.getObject().getReasons(), "\n")));
			}
			
		});
		
		add(new AjaxFallbackDefaultDataTable<NodeReasonEntry>("reasons", columns, new DataProvider<NodeReasonEntry>() {

			@Override
			public IModel<NodeReasonEntry> model(NodeReasonEntry object) {
				// Entries are Serializable, so the row model wraps the object itself rather than
				// reloading it.
				return new Model<NodeReasonEntry>(object);
			}

			@Override
			public Iterator<? extends NodeReasonEntry> iterator(int first, int count) {
				// Returns the slice for the requested page. With 25 rows per page and 30 entries,
				// the second page covers indices 25 to 29.
				return reasons.subList(first, first+count).iterator();
			}

			@Override
			public int size() {
				return reasons.size();
			}
			
		}, 25));
	}

	/**
	 * Holds a node address and the reason list it was given; the list is kept as passed, not
	 * copied.
	 */
	private static class NodeReasonEntry implements Serializable {
		
		private final String nodeAddress;
		
		private final List<String> reasons;
		
		public NodeReasonEntry(String nodeAddress, List<String> reasons) {
			this.nodeAddress = nodeAddress;
			this.reasons = reasons;
		}

		public String getNodeAddress() {
			return nodeAddress;
		}

		public List<String> getReasons() {
			return reasons;
		}
		
	}
}
