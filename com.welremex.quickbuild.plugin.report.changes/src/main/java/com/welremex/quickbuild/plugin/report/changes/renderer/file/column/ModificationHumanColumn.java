/*
 * Defines the human-facing table column for file modifications. It builds three reusable display
 * items once per column: a committer link, an action link and a comment item.
 * ModificationHumanPanel then asks each item to create a component for every row. The committer
 * and action links carry a filter on the same field, so clicking a value narrows the report to
 * rows sharing it.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.file.column;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.changes.renderer.CommentItem;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class ModificationHumanColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every row's panel, which reads it directly through package access.
	 */
	final FilterLinkItem committerItem;
	
	/**
	 * Initialised by calling createCommentItem, which runs after the TableColumn constructor
	 * returns, so getRenderer() is already set.
	 */
	final CommentItem commentItem = createCommentItem();
	
	final FilterLinkItem actionItem;
	
	/**
	 * Each link item shows the row's field value and filters on that same field name.
	 */
	public ModificationHumanColumn(TableRenderer renderer) {
		super(renderer);
		
		committerItem = new FilterLinkItem(renderer);
		committerItem.setValueExpression("committer");
		SimpleFilterDef committerFilter = new SimpleFilterDef("committer", "committer");
		committerItem.setFilters(Lists.newArrayList(committerFilter));
		committerItem.setTooltip("Show all modifications made by this committer");

		actionItem = new FilterLinkItem(renderer);
		actionItem.setValueExpression("action");
		SimpleFilterDef actionFilter = new SimpleFilterDef("action", "action");
		actionItem.setFilters(Lists.newArrayList(actionFilter));
		actionItem.setTooltip("Show all modifications with this action");
		
		setCss("human");
	}

	/**
	 * Protected so subclasses can supply another comment item; an override runs before the
	 * subclass's own fields are initialised.
	 */
	protected CommentItem createCommentItem() {
		CommentItem item = new CommentItem((TableRenderer) getRenderer());
		item.setValueExpression("comment");
		return item;
	}
	
	@Override
	public Component createComponent(String id, IModel<ItemContext> contextModel) {
		return new ModificationHumanPanel(id, this, contextModel);
	}
}
