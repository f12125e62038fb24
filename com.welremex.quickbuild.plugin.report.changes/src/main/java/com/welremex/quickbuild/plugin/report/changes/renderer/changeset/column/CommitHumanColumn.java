/*
 * Defines the column for the human side of a commit: its message, the committer as a filter link,
 * and a drop-down of the changeset's modifications. The items are configured once here, and
 * CommitHumanPanel reuses them for every row through the package-visible fields.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.changes.renderer.CommentItem;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.dropdown.ModificationDropDownItem;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class CommitHumanColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	final CommentItem commentItem;
	final ModificationDropDownItem modificationDropDown;
	final FilterLinkItem committerItem;
	
	public CommitHumanColumn(TableRenderer renderer) {
		super(renderer);

		commentItem = new CommentItem(renderer);
		commentItem.setValueExpression("comment");
		
		committerItem = new FilterLinkItem(renderer);
		committerItem.setValueExpression("committer");
		// The link narrows the report through a filter on the committer field.
		committerItem.setFilters(Lists.newArrayList(new SimpleFilterDef("committer", "committer")));
		
		// The drop-down is given buildId, repository and changeId, which together single out a
		// changeset row. It is enabled only for a positive modifications count.
		modificationDropDown = new ModificationDropDownItem(renderer, "buildId, repository, changeId");
		modificationDropDown.setValueExpression("modifications");
		modificationDropDown.setEnabledExpression("modifications > 0");
		
		setCss("human");
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		// setRenderBodyOnly drops the panel's own tag, so its children sit directly in the cell.
		return new CommitHumanPanel(id, model, this).setRenderBodyOnly(true);
	}

	public FilterLinkItem getCommitterItem() {
		return committerItem;
	}
	
	public CommentItem getCommentItem() {
		return commentItem;
	}

	public ModificationDropDownItem getModificationDropDown() {
		return modificationDropDown;
	}

}
