/*
 * Fills a row's count cell with the column's add, modify and delete drop-downs, under the ids
 * added, modified and deleted that its markup must define.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class CommitCountPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public CommitCountPanel(String id, CommitCountColumn column, IModel<ItemContext> model) {
		super(id, model);
		add(column.addDropDown.createComponent("added", model));
		add(column.editDropDown.createComponent("modified", model));
		add(column.deleteDropDown.createComponent("deleted", model));
	}

}
