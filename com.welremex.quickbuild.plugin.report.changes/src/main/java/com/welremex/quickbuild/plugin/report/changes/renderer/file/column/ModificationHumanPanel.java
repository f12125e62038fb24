/*
 * Builds the cell for one modification row from the column's shared items. It shows the commit
 * comment, the action with a CSS class taken from its value, the committer link and the commit
 * date as an age.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.file.column;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ModificationHumanPanel extends Panel {
	
	private static final long serialVersionUID = 1L;

	public ModificationHumanPanel(String id, ModificationHumanColumn column, IModel<ItemContext> contextModel) {
		super(id, contextModel);
		
		ItemContext context = contextModel.getObject();
		DataRow row = context.getDataRow();
		
		String comment = row.getValueAsString("comment");
		// Null or empty comments get a fixed orange notice, with escaping turned off so the span
		// markup renders.
		if (Strings.isNullOrEmpty(comment)) 
			add(new Label("comment", "<span class='orange'>No commit message</span>").setEscapeModelStrings(false));
		else
			add(column.commentItem.createComponent("comment", contextModel));
		
		Component c = column.actionItem.createComponent("action", contextModel); 
		// The lowercased action value is appended to the component's class attribute, separated by
		// a space, so styling can follow the action kind.
		c.add(new AttributeAppender("class", Model.of(row.getValueAsString("action").toLowerCase()), " "));
		add(c);
		add(column.committerItem.createComponent("committer", contextModel));
		// The commit date is formatted by the TIME data type using its "age" format.
		add(new Label("commitDate", DataTypes.TIME.asString(row.getValue("commitDate"), "age")));		
	}
}
