/*
 * Renders a tree as table rows in a Wicket panel, with optional per-row checkbox selection and
 * ajax expand/collapse. Nodes are cached in treeMap: roots are loaded at construction and on
 * refresh, and each node's children are fetched from the data provider on first access and reused
 * after that. onBeforeRender rebuilds every row from getVisibleDescendents, which walks the
 * expansion state depth first. Between full renders, expand clicks add or remove rows in place
 * through ajax plus client-side DOM script. Selection lives in selectedKeys, which is shared by
 * the header checkbox model and every row checkbox model.
 */
package com.welremex.quickbuild.web.component.treetable;

import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class TreeTable extends Panel {
	/**
	 * Supplies root keys, child keys and whether a node can expand.
	 */
	private TreeDataProvider dataProvider;
	
	/**
	 * Per-key expansion flags, read while building rows and flipped by each row's expand link.
	 */
	private TreeState state;
	
	/**
	 * Nodes loaded so far, keyed by node key; insertion order puts roots first in provider order,
	 * which getRootNodeKeys relies on.
	 */
	private Map<Serializable, TreeNode> treeMap = new LinkedHashMap<>();
	
	/**
	 * Null when selection is off; the public selection methods then throw and both selector
	 * columns are hidden.
	 */
	private Set<Serializable> selectedKeys;
	
	private TreeTableColumn treeColumn;
	
	private TreeTableColumn[] tableColumns;
	
	/**
	 * Header checkbox; each row checkbox re-renders it through ajax so its all-selected state is
	 * recomputed.
	 */
	private AjaxCheckBox allOrNoneSelector;
	
	/**
	 * Recreated on every render; expand clicks add and remove rows in it between renders.
	 */
	private RepeatingView rowsView;
	
	private Form form;
	
	/**
	 * Builds the form, header checkbox and header cells, and seeds treeMap with the roots; rows
	 * are built only in onBeforeRender.
	 */
	public TreeTable(String id, TreeDataProvider dataProvider, TreeState state, 
			TreeTableColumn treeColumn, TreeTableColumn[] tableColumns, boolean rowSelectable) {
		super(id);

		this.dataProvider = dataProvider;
		this.treeColumn = treeColumn;
		this.tableColumns = tableColumns;
		this.state = state;
		
		setOutputMarkupId(true);
		
		if (rowSelectable) {
			selectedKeys = new HashSet<>();
		}
		
		add(form = new Form("form"));
		
		// Checked when every currently visible row key is selected; with no visible rows
		// containsAll of an empty list gives true.
		IModel<Boolean> selectorModel = new IModel<Boolean>() {

			@Override
			public Boolean getObject() {
				return selectedKeys.containsAll(getVisibleDescendents(null));
			}

			@Override
			public void setObject(Boolean object) {
				// Setting true replaces the selection with the visible keys only, so keys selected
				// under collapsed nodes are dropped; setting false clears hidden keys too.
				if (object) {
					selectedKeys = new HashSet<>(getVisibleDescendents(null));				
				} else {
					selectedKeys.clear();
				}
			}

			@Override
			public void detach() {
			}
			
		};
		
		allOrNoneSelector = new AjaxCheckBox("allOrNoneSelector", selectorModel) {
			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
			}
			
		};
		
		// Row boxes are flipped on the client so they match without re-rendering rows, while the
		// server side updates selectedKeys through setObject; rows must carry the key_selector
		// class for this to reach them.
		allOrNoneSelector.add(new Behavior() {
			
			@Override
			public void onComponentTag(Component component, ComponentTag tag) {
				super.onComponentTag(component, tag);
				
				CharSequence existingOnClickScript = tag.getAttribute("onclick");
				
				// toggle all row selectors on the client before running the original handler
				tag.put("onclick", "var checked=this.checked;" 
						+ "$(this).closest('table').find('.key_selector').each(function() {"
						+ "this.checked = checked;});" + existingOnClickScript);
			}
			
		});
		
		allOrNoneSelector.setOutputMarkupId(true);
		WebMarkupContainer allOrNoneSelectorColumn = new WebMarkupContainer("allOrNoneSelectorColumn");
		allOrNoneSelectorColumn.add(allOrNoneSelector);
		form.add(allOrNoneSelectorColumn);
		if (selectedKeys == null)
			allOrNoneSelectorColumn.setVisible(false);

		// The tree column header is marked last only when there are no other columns, so the
		// rightmost header always carries "last"; with 3 table columns, index 2 gets it.
		Component header = treeColumn.newHeader("treeColumn");
		if (tableColumns.length == 0)
			header.add(new AttributeModifier("class", "last tree-column"));
		else
			header.add(new AttributeModifier("class", "tree-column"));
		form.add(header);
		
		RepeatingView tableColumnsView = new RepeatingView("tableColumns");
		for (int i=0; i<tableColumns.length; i++) {
			TreeTableColumn column = tableColumns[i];
			
			header = column.newHeader(tableColumnsView.newChildId());
			if (i == tableColumns.length-1)
				header.add(new AttributeModifier("class", "last table-column"));
			else
				header.add(new AttributeModifier("class", "table-column"));
			tableColumnsView.add(header);
		}
		form.add(tableColumnsView);

		// Only roots are created here; getChildNodeKeys loads children on demand.
		for (Serializable nodeKey: dataProvider.getRootNodeKeys()) {
			TreeNode node = new TreeNode();
			node.setKey(nodeKey);
			treeMap.put(nodeKey, node);
		}
	}
	
	/**
	 * The unmodifiable view reads through to the live set, so later selection changes show in it.
	 */
	public Set<Serializable> getSelectedNodeKeys() {
		if (selectedKeys != null) 
			return Collections.unmodifiableSet(selectedKeys);
		else 
			throw new UnsupportedOperationException("Selection support is not enabled.");
	}
	
	public void clearSelection() {
		if (selectedKeys != null)
			selectedKeys.clear();
		else
			throw new UnsupportedOperationException("Selection support is not enabled.");
	}

	private Pair<String, String> getExpandImageInfo(Serializable nodeKey, Serializable parentNodeKey) {
		if (!dataProvider.isExpandable(nodeKey)) {
			if (parentNodeKey != null) {
				List<Serializable> childNodeKeys = getChildNodeKeys(parentNodeKey);
				if (childNodeKeys.indexOf(nodeKey) == childNodeKeys.size()-1)
					return new Pair<>("elbow-end.gif", null);
				else
					return new Pair<>("elbow.gif", null);
			} else {
				List<Serializable> rootNodeKeys = getRootNodeKeys();
				if (rootNodeKeys.indexOf(nodeKey) == rootNodeKeys.size()-1)
					return new Pair<>("elbow-end.gif", null);
				else
					return new Pair<>("elbow.gif", null);
			}
		} else {
			if (parentNodeKey != null) { 
				List<Serializable> childNodeKeys = getChildNodeKeys(parentNodeKey);
				if (childNodeKeys.indexOf(nodeKey) == childNodeKeys.size()-1) {
					if (state.isExpanded(nodeKey))
						return new Pair<>("elbow-end-minus.gif", "collapse last");
					else
						return new Pair<>("elbow-end-plus.gif", "expand last");
				} else {
					if (state.isExpanded(nodeKey))
						return new Pair<>("elbow-minus.gif", "collapse not last");
					else
						return new Pair<>("elbow-plus.gif", "expand not last");
				}
			} else {
				if (state.isExpanded(nodeKey)) {
					List<Serializable> rootNodeKeys = getRootNodeKeys();
					if (rootNodeKeys.indexOf(nodeKey) == rootNodeKeys.size()-1)
						return new Pair<>("elbow-end-minus.gif", "collapse last");
					else
						return new Pair<>("elbow-minus.gif", "collapse not last");
				} else {
					List<Serializable> rootNodeKeys = getRootNodeKeys();
					if (rootNodeKeys.indexOf(nodeKey) == rootNodeKeys.size()-1)
						return new Pair<>("elbow-end-plus.gif", "expand last");
					else
						return new Pair<>("elbow-plus.gif", "expand not last");
				} 
			}
		} 
	}
	
	private String getSpacingImageName(Serializable innerNodeKey, Serializable outerNodeKey) {
		if (outerNodeKey != null) {
			List<Serializable> childNodeKeys = getChildNodeKeys(outerNodeKey);
			if (childNodeKeys.indexOf(innerNodeKey) == childNodeKeys.size()-1)
				return "elbow-blank.gif";
			else
				return "elbow-line.gif";
		} else {
			List<Serializable> rootNodeKeys = getRootNodeKeys();
			if (rootNodeKeys.indexOf(innerNodeKey) == rootNodeKeys.size()-1)
				return "elbow-blank.gif";
			else
				return "elbow-line.gif";
		}
	}
	
	/**
	 * The first call for a node asks the provider, creates child nodes linked to this parent and
	 * registers them in treeMap; later calls rebuild the key list from the cached children, so the
	 * provider is not asked again until refresh. Validate throws for a key not yet loaded, so a
	 * key must be reached from the roots or through an earlier call on its parent. A duplicate key
	 * overwrites the earlier treeMap entry.
	 */
	private List<Serializable> getChildNodeKeys(Serializable nodeKey) {
		TreeNode node = treeMap.get(nodeKey);
		Validate.notNull(node);
		List<Serializable> keys;
		if (node.getChildren() == null) {
			keys = dataProvider.getChildNodeKeys(nodeKey);
			node.setChildren(new ArrayList<TreeNode>());
			for (Serializable key: keys) {
				TreeNode childNode = new TreeNode();
				childNode.setKey(key);
				childNode.setParent(node);
				treeMap.put(key, childNode);
				node.getChildren().add(childNode);
			}
		} else {
			keys = new ArrayList<>();
			for (TreeNode childNode: node.getChildren()) {
				keys.add(childNode.getKey());
			}
		}
		return keys;
	}
	
	/**
	 * Returns null for a root; throws for a key not yet loaded.
	 */
	private Serializable getParentNodeKey(Serializable nodeKey) {
		TreeNode node = treeMap.get(nodeKey);
		Validate.notNull(node);
		if (node.getParent() != null)
			return node.getParent().getKey();
		else
			return null;
	}
	
	/**
	 * Walks the parent chain upward from nodeKey2; the walk starts at its parent, so a node is
	 * never its own ancestor.
	 */
	private boolean isAncestor(Serializable nodeKey1, Serializable nodeKey2) {
		Serializable parentNodeKey = getParentNodeKey(nodeKey2);
		while (parentNodeKey != null) {
			if (parentNodeKey.equals(nodeKey1))
				return true;
			parentNodeKey = getParentNodeKey(parentNodeKey);
		}
		return false;
	}
	
	private List<Serializable> getRootNodeKeys() {
		List<Serializable> rootNodeKeys = new ArrayList<>();
		for (Map.Entry<Serializable, TreeNode> entry: treeMap.entrySet()) {
			if (entry.getValue().getParent() == null)
				rootNodeKeys.add(entry.getKey());
		}
		return rootNodeKeys;
	}

	public TreeDataProvider getDataProvider() {
		return dataProvider;
	}

	public TreeState getState() {
		return state;
	}

	/**
	 * Drops every cached child so the provider is asked again on next access; expansion state and
	 * selection are kept, and rows are rebuilt at the next render.
	 */
	public void refresh() {
		treeMap.clear();
		for (Serializable nodeKey: dataProvider.getRootNodeKeys()) {
			TreeNode node = new TreeNode();
			node.setKey(nodeKey);
			treeMap.put(nodeKey, node);
		}
	}
	
	/**
	 * The fragment's model is the node key, which the collapse handler reads back to find
	 * descendant rows.
	 */
	private Fragment newRow(String id, Serializable nodeKey) {
		Fragment fragment = new Fragment(id, "rowFrag", this, new Model<Serializable>(nodeKey));
		fragment.setOutputMarkupId(true);
		
		// Reads and writes selectedKeys directly for this row's key.
		AjaxCheckBox keySelector = new AjaxCheckBox("keySelector", new IModel<Boolean>() {

			@Override
			public Boolean getObject() {
				return selectedKeys.contains(nodeKey);
			}

			@Override
			public void setObject(Boolean object) {
				boolean selected = object;
				if (selected)
					selectedKeys.add(nodeKey);
				else
					selectedKeys.remove(nodeKey);
			}

			@Override
			public void detach() {
			}
			
		}) {

			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(allOrNoneSelector);
			}
			
		};
		
		WebMarkupContainer keySelectorColumn = new WebMarkupContainer("keySelectorColumn");
		keySelectorColumn.add(keySelector);
		if (selectedKeys == null)
			keySelectorColumn.setVisible(false);
		
		fragment.add(keySelectorColumn);

		RepeatingView spacingsView = new RepeatingView("spacings");

		// one indentation placeholder per ancestor level
		List<Component> spacings = new ArrayList<>();
		// One placeholder per ancestor: a node whose parent and grandparent exist loops twice, a
		// root not at all.
		Serializable parentNodeKey = getParentNodeKey(nodeKey);
		Serializable innerNodeKey = parentNodeKey;
		while (innerNodeKey != null) {
			Serializable outerNodeKey = getParentNodeKey(innerNodeKey);
			
			Fragment fragment1 = new Fragment(spacingsView.newChildId(), "spacingFrag", this);
			fragment1.add(new SvgIcon("icon", FontAwesomeIcon.empty_placeholder));
			
			spacings.add(fragment1);
			
			innerNodeKey = outerNodeKey;
		}
		Collections.reverse(spacings);
		for (Component spacing: spacings)
			spacingsView.add(spacing);
		
		fragment.add(spacingsView);
		
		AjaxLink expandLink = new AjaxLink<Pair<String, String>>("expandLink") {
			@Override
			protected IAjaxCallDecorator getAjaxCallDecorator() {
				return new AjaxCallDecorator() {

					// Swaps the clicked element's image for the indicator before the ajax call is
					// sent.
					@Override
					public CharSequence decorateScript(Component c, CharSequence script) {
						return "$(this)[0].src='/images/ajax-indicator.gif';" + script + ";";
					}
					
				};
			}
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// On expand, the descendants are computed after the flag is set, so exactly the
				// rows that should now show are added. Their components don't exist in the client
				// DOM yet, so the script prepends empty tr elements with matching ids, each
				// inserted after the previous one, so the ajax updates replace them in depth-first
				// order.
				boolean expanded = !state.isExpanded(nodeKey);
				state.setExpanded(nodeKey, expanded);
				
				StringBuffer buffer = new StringBuffer("void(0);");
				if (expanded) {
					String afterId = fragment.getMarkupId();
					for (Serializable each: getVisibleDescendents(nodeKey)) {
						Fragment row = newRow(rowsView.newChildId(), each);
						rowsView.add(row);
						target.add(row);
						
						// create an empty placeholder row on the client for the ajax update to replace
						buffer.append(String.format("var item=document.createElement('tr');" 
								+ "item.id='%s';" 
								+ "insertAfter(item, document.getElementById('%s'));", 
								row.getMarkupId(), afterId));
						
						afterId = row.getMarkupId();
					}
				} else {
					List<Fragment> removeRows = new ArrayList<>();
					
					// Collapse removes rows at any depth below this node, not only direct
					// children; rows are collected first so rowsView is not changed while it is
					// being iterated.
					Iterator<?> it = rowsView.iterator();
					while (it.hasNext()) {
						Fragment row = (Fragment) it.next();
						Serializable rowNodeKey = (Serializable) row.getDefaultModelObject();
						if (isAncestor(nodeKey, rowNodeKey)) {
							removeRows.add(row);
							
							buffer.append(String.format("$('#%s').remove();", row.getMarkupId()));
						}
					}
					
					for (Fragment row: removeRows)
						rowsView.remove(row);
				}
				
				// Prepended so the placeholders exist and the removed rows are gone before the
				// component updates are applied.
				target.prependJavaScript(buffer.toString());

				// The clicked row is rebuilt under the same child id and markup id so its chevron
				// reflects the new state and replaces the old row in place.
				Fragment expandRow = newRow(fragment.getId(), nodeKey);
				expandRow.setMarkupId(fragment.getMarkupId());
				rowsView.replace(expandRow);
				
				target.add(expandRow);
			}

		};
		
		// The icon model is evaluated at render time, so it follows the current expansion state.
		expandLink.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {
			@Override
			public SvgIconType getObject() {
				boolean expanded = state.isExpanded(nodeKey);
				if (!dataProvider.isExpandable(nodeKey)) {
					return FontAwesomeIcon.empty_placeholder;
				} else if (expanded) {
					return OctIcon.chevron_down_16;
				} else {
					return OctIcon.chevron_right_16;
				}
			}
		}));
		
		// Leaf rows keep the placeholder icon and a link that cannot be clicked.
		if (!dataProvider.isExpandable(nodeKey))
			expandLink.setEnabled(false);
		
		fragment.add(expandLink);

		// Same "last" class rule as the headers, so cells line up with their header classes.
		Component cell = treeColumn.newCell("treeColumn", nodeKey);
		if (tableColumns.length == 0)
			cell.add(new AttributeModifier("class", "last tree-column"));
		else
			cell.add(new AttributeModifier("class", "tree-column"));
		fragment.add(cell);
		
		RepeatingView tableColumnsView = new RepeatingView("tableColumns");
		for (int i=0; i<tableColumns.length; i++) {
			TreeTableColumn column = tableColumns[i];
			
			cell = column.newCell(tableColumnsView.newChildId(), nodeKey);
			if (i == tableColumns.length-1)
				cell.add(new AttributeModifier("class", "last table-column"));
			else
				cell.add(new AttributeModifier("class", "table-column"));
			tableColumnsView.add(cell);
		}
		fragment.add(tableColumnsView);
		
		return fragment;
	}
	
	/**
	 * Expands the list in place: when an entry is expanded its children are inserted right after
	 * it and visited later in the loop, giving pre-order of the rows shown under nodeKey,
	 * excluding nodeKey itself; null means starting from the roots. Example: roots A and B, A
	 * expanded with children A1 and A2, gives [A, A1, A2, B]. Children of expanded nodes are
	 * loaded into treeMap as a side effect.
	 */
	private List<Serializable> getVisibleDescendents(Serializable nodeKey) {
		List<Serializable> visibleDescendents;
		if (nodeKey != null) {
			visibleDescendents = new ArrayList<>(getChildNodeKeys(nodeKey));
		} else {
			visibleDescendents = getRootNodeKeys();
		}
		int index = 0;
		while (index < visibleDescendents.size()) {
			Serializable currentNodeKey = visibleDescendents.get(index);
			if (state.isExpanded(currentNodeKey)) {
				List<Serializable> children = getChildNodeKeys(currentNodeKey);
				visibleDescendents.addAll(index+1, children);
			}
			index++;
		}
		return visibleDescendents;
	}
	
	/**
	 * Every render rebuilds all rows from the current state, discarding rows added by earlier ajax
	 * expands.
	 */
	@Override
	protected void onBeforeRender() {
		rowsView = new RepeatingView("rows");
		
		for (Serializable nodeKey: getVisibleDescendents(null))
			rowsView.add(newRow(rowsView.newChildId(), nodeKey));		
		form.addOrReplace(rowsView);
		
		super.onBeforeRender();
	}

}
