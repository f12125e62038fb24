/*
 * Defines the column showing where a change lives (its repository and change id) plus, in some
 * modes, a build link. CommitMachinePanel draws it for each row.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class CommitMachineColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	final FilterLinkItem repositoryItem;
	
	public CommitMachineColumn(TableRenderer renderer) {
		super(renderer);
		
		// The panel shows this filter link only when the report covers more than one repository.
		repositoryItem = createFilterItem("repository", "repository");
		repositoryItem.setTooltip("Show changes only in this repository");
		setCss("machine");
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new CommitMachinePanel(id, model, this);
	}
}
