/*
 * Table column that renders each row of the CPD report as a DuplicationPanel, handing the panel
 * the cell's ItemContext model.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class DuplicationColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	public DuplicationColumn(TableRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		Panel p = new DuplicationPanel(id, model);
		// Only the panel's body is emitted, so no extra wrapping tag appears inside the table
		// cell.
		p.setRenderBodyOnly(true);
		return p;
	}
}
