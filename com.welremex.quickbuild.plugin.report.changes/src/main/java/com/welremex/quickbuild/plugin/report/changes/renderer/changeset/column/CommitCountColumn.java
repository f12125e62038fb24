/*
 * Defines the column that shows a changeset's counts of added, modified and deleted entries, each
 * as a drop-down of the matching modifications. The three items are built once per column and
 * shared by every row's CommitCountPanel, which reads these fields directly.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.dropdown.ByActionDropDownItem;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.dropdown.ModificationDropDownItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class CommitCountColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	final ModificationDropDownItem addDropDown;
	final ModificationDropDownItem editDropDown;
	final ModificationDropDownItem deleteDropDown;

	public CommitCountColumn(TableRenderer renderer) {
		super(renderer);

		// Each item pairs an action value with the row field holding its count, for example ADD
		// with added.
		addDropDown = new ByActionDropDownItem(renderer, "ADD", "added");
		editDropDown = new ByActionDropDownItem(renderer, "MODIFY", "modified");
		deleteDropDown = new ByActionDropDownItem(renderer, "DELETE", "deleted");
		// A drop-down is active only when its count is positive, so a zero count leaves it
		// disabled.
		addDropDown.setEnabledExpression("added > 0");
		editDropDown.setEnabledExpression("modified > 0");
		deleteDropDown.setEnabledExpression("deleted > 0");
		
		setCss("commit-count nowrap-text");
		
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new CommitCountPanel(id, this, model);
	}

	public ModificationDropDownItem getAddDropDown() {
		return addDropDown;
	}

	public ModificationDropDownItem getEditDropDown() {
		return editDropDown;
	}

	public ModificationDropDownItem getDeleteDropDown() {
		return deleteDropDown;
	}

}
