/*
 * Defines the machine-facing table column for file modifications. It holds a repository link and a
 * change-id link, both of which filter the report on their field. ModificationMachinePanel uses
 * them for each row. The change-id link overrides its text so that a repository implementing
 * ChangeFormatterSupport can format the id. Both the column and the panel expect the item context
 * to hold a "_REPOSITORIES" map keyed by repository name.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.file.column;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.ChangeFormatterSupport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class ModificationMachineColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Used by the panel only when more than one repository is present.
	 */
	final FilterLinkItem repositoryItem;
	
	final FilterLinkItem changeIdItem;
	
	public ModificationMachineColumn(TableRenderer renderer) {
		super(renderer);
		
		repositoryItem = new FilterLinkItem(renderer);
		repositoryItem.setValueExpression("repository");
		repositoryItem.setFilters(Lists.newArrayList(new SimpleFilterDef("repository", "repository")));
		repositoryItem.setTooltip("Show commits only in this repository");
		
		// Anonymous subclass: only the displayed text is customised, while the value expression
		// and the filter set below still use the raw changeId field.
		changeIdItem = new FilterLinkItem(renderer) {

			private static final long serialVersionUID = 1L;

			@Override
			public String getText(ItemContext context) {
				DataRow row = context.getDataRow();
				String changeId = row.getValueAsString("changeId");
				@SuppressWarnings("unchecked")
				Map<String, Repository<?>> repositories = (Map<String, Repository<?>>) context.get("_REPOSITORIES");
				String repositoryName = row.getValueAsString("repository");
				Repository<?> repository = repositories.get(repositoryName);
				// Only a repository that supports formatting replaces the text. It is asked for
				// its "CHANGEID" format with the row's expression context; any other repository,
				// or a name not found in the map, shows the raw id.
				if (repository != null && repository instanceof ChangeFormatterSupport) {
					changeId = ((ChangeFormatterSupport) repository).format("CHANGEID", buildExpressionContext(context));
				}
				return changeId;
			}
			
		};
		
		changeIdItem.setValueExpression("changeId");
		changeIdItem.setFilters(Lists.newArrayList(new SimpleFilterDef("changeId", "changeId")));
		changeIdItem.setTooltip("Show commits only in this changeset");
		
		// The "machine" CSS class marks this column's cells.
		setCss("machine");
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> contextModel) {
		return new ModificationMachinePanel(id, this, contextModel);
	}
	
}
