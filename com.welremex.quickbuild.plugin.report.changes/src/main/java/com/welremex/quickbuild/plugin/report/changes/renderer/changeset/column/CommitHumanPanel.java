/*
 * Builds the human-facing cell for one changeset row from the column's shared items: the message,
 * a modifications drop-down, the committer link and the commit age.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class CommitHumanPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public CommitHumanPanel(String id, IModel<ItemContext> model, CommitHumanColumn column) {
		super(id, model);
		ItemContext context = model.getObject();
		DataRow row = context.getDataRow();

		//comment
		String comment = row.getValueAsString("comment");
		
		// An empty or null message is replaced by an orange placeholder. Escaping is turned off
		// only for this fixed markup.
		if(StringUtils.isEmpty(comment)) {
			add(new Label("comment", "<span class='orange'>No commit message</span>").setEscapeModelStrings(false));
		} else {
			Component comp = column.commentItem.createComponent("comment", model);
			add(comp);
		}
		
		add(column.modificationDropDown.createComponent("modifications", model).setRenderBodyOnly(true));
		
		add(column.committerItem.createComponent("committer", model));
		
		// Reads commitDate straight from the data row, unlike the other parts, which go through
		// the column's items.
		add(new Label("commitDate", DataTypes.TIME.asString(row.getValue("commitDate"), "age")));
	}

}
