/*
 * A numbering column that shows each row's id followed by a period; for example, id 7 shows "7.".
 * Its constructor presets the title "#.", sorting by "id" and the CSS class "id".
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class IdColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;

	public IdColumn(AbstractRenderer renderer) {
		super(renderer);
		setTitle("#.");
		setOrderBy("id");
		setCss("id");
	}

	@Override
	public String getType() {
		return "ID";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> contextModel) {
        DataRow row = contextModel.getObject().getDataRow();
        // The label text is fixed when the component is built; it is not read from the model again
        // on later renders.
        return new Label(id, row.getId() + ".");
	}
}
