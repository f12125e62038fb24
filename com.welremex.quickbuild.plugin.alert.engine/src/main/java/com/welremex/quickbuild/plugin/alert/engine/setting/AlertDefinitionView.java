/*
 * Shows the configured alert definitions in a table with per-row status toggle, edit and remove
 * actions, plus bulk enable, disable and remove over the rows ticked in the selection column.
 * Every change follows the same order: load the setting with AlertSetting.get(false), snapshot it
 * as XML, mutate and save it, then write an audit entry holding the new and previous XML. Row
 * links tell the parent component what to show next by sending it a PanelModeChanged event, VIEW
 * to redisplay or EDIT to open the editor. Table rows come from AlertDefProvider, whose getList
 * returns the setting's current definitions.
 */
package com.welremex.quickbuild.plugin.alert.engine.setting;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.alert.engine.condition.AlertCondition;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertFiringStrategy;
import com.welremex.quickbuild.plugin.alert.engine.web.components.ListDataProvider;
import com.welremex.quickbuild.plugin.alert.engine.web.components.PriorityLabel;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings({"serial", "unchecked"})
public class AlertDefinitionView extends Panel {
	// Holds the table's selection column so onSelectionAction can read and then clear the ticked
	// rows; it is assigned in onInitialize, so the bulk links depend on initialization having run.
	private SelectionColumn<AlertDefinition> selectionColumn;
	
	public AlertDefinitionView(String id) {
		super(id);
		
		// A rendered markup id lets Ajax responses target this panel by its DOM id.
		setOutputMarkupId(true);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<IColumn<AlertDefinition>> columns = Lists.newArrayList();
		
		// The column is kept in the field as well as added, because the bulk actions need its
		// selections later.
		columns.add(selectionColumn = new SelectionColumn<AlertDefinition>());
		
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("P")) {
			
			@Override
			public void populateItem(Item<ICellPopulator<AlertDefinition>> item, String id, IModel<AlertDefinition> rowModel) {
				AlertDefinition def = rowModel.getObject();
				
				Component c = new PriorityLabel(id, def.getPriority());
				
				item.add(c);
			}
			
			@Override
			public String getCssClass() {
				return "enum";
			}
		});
		
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("S")) {
			
			@Override
			public void populateItem(Item<ICellPopulator<AlertDefinition>> item, String id, IModel<AlertDefinition> rowModel) {
				final AlertDefinition def = rowModel.getObject();
				
				// The fragment markup "statusfrag" is looked up in this panel's markup, not in the
				// table's, so it must be declared there.
				Fragment frag = new Fragment(id, "statusfrag", AlertDefinitionView.this);
				AjaxLink<Void> link = new AjaxLink<Void>("enablelink") {
					
					@Override
					public void onClick(AjaxRequestTarget target) {
						// The row's definition is flipped first and then copied into the freshly
						// loaded setting at the position of the definition with the same name.
						def.setEnabled(!def.isEnabled());
						AlertSetting setting = AlertSetting.get(false);
						// The snapshot must be taken before updateDefinition so the audit entry
						// can show the state before and after the change.
						String previousAuditContent = VersionedDocument.fromBean(setting).toXML();
						setting.updateDefinition(def, setting.getDefintionIndex(def.getName()));
						setting.save();
						
						AuditManager.instance.audit("Administration::Plugin", 
								"Alert setting was modified.", 
								VersionedDocument.fromBean(setting).toXML(),
								previousAuditContent);
						
						// EXACT delivers the event only to the parent, not to its children; VIEW
						// asks it to redisplay the list with the saved change.
						send(AlertDefinitionView.this.getParent(), Broadcast.EXACT, 
								new PanelModeChanged(target, AlertDefinitionPanel.PanelMode.VIEW));
					}
				};
				
				WebMarkupContainer icon = new WebMarkupContainer("icon");
				// The appended class switches the icon's style between enabled and disabled, and
				// the title gives the matching tooltip.
				icon.add(AttributeAppender.append("class", def.isEnabled() ? "enabled" : "disabled"));
				icon.add(AttributeModifier.replace("title", def.isEnabled() ? "Enabled" : "Disabled"));
				link.add(icon);
				frag.add(link);
				item.add(frag);
			}

			@Override
			public String getCssClass() {
				return "enum";
			}
		});

		// Only this column passes a sort property ("name"), so it is the only header the headers
		// toolbar makes sortable.
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("Name"), "name") {
			
			@Override
			public void populateItem(Item<ICellPopulator<AlertDefinition>> item,
					String id, final IModel<AlertDefinition> rowModel) {
				item.add(new Label(id, rowModel.getObject().getName()));
			}
			
			@Override
			public String getCssClass() {
				return "nowrap-text";
			}
		});
		
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("On Nodes")) {
		

			@Override
			public void populateItem(
					Item<ICellPopulator<AlertDefinition>> cellItem,
					String componentId, IModel<AlertDefinition> rowModel) {
				
				AlertDefinition def = rowModel.getObject();
				
				// Escaping is turned off so the markup returned by toHtml is rendered as HTML
				// rather than shown as text.
				cellItem.add(new Label(componentId, def.getNodeMatcher().toHtml()).setEscapeModelStrings(false));
			}

			@Override
			public String getCssClass() {
				return "text";
			}
		});
		
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("Condition Test")) {
			

			@Override
			public void populateItem(
					Item<ICellPopulator<AlertDefinition>> cellItem,
					String componentId, IModel<AlertDefinition> rowModel) {
				AlertCondition<?, ?> condition = rowModel.getObject().getCondition();
				// Unlike the node column, the condition text is escaped and shown literally.
				cellItem.add(new Label(componentId, condition.toString()).setEscapeModelStrings(true));
			}

			@Override
			public String getCssClass() {
				return "text";
			}
		});
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("Firing Strategy")) {
			@Override
			public void populateItem(Item<ICellPopulator<AlertDefinition>> item,
					String id, IModel<AlertDefinition> rowModel) {


				AlertFiringStrategy strategy = rowModel.getObject().getFiringStrategy();
				
				item.add(new Label(id, strategy.toString()));
			}

			@Override
			public String getCssClass() {
				return "text";
			}
		});
		
		
		columns.add(new AbstractColumn<AlertDefinition>(Model.of("Actions")) {

			
			@Override
			public void populateItem(Item<ICellPopulator<AlertDefinition>> item,
					String componentId, final IModel<AlertDefinition> rowModel) {
				final Fragment frag = new Fragment(componentId, "opfrag", AlertDefinitionView.this);
				item.add(frag);
				
				frag.add(new AjaxLink<Void>("edit") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// The definition is read from the row model at click time and attached to
						// the EDIT event, which tells the editor which definition to open.
						AlertDefinition def = rowModel.getObject();
						
						PanelModeChanged event = new PanelModeChanged(target, AlertDefinitionPanel.PanelMode.EDIT);
						event.setDefinition(def);
						send(AlertDefinitionView.this.getParent(), Broadcast.EXACT, event);
					}
					
				});
				
				// Removal uses the same snapshot, save and audit order as the status toggle;
				// ConfirmBehavior asks the user first with the given message.
				frag.add(new AjaxLink<Void>("remove") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						AlertSetting setting = AlertSetting.get(false);
						String previousAuditContent = VersionedDocument.fromBean(setting).toXML();
						setting.removeDefinition(rowModel.getObject());
						setting.save();
						
						AuditManager.instance.audit("Administration::Plugin", 
								"Alert setting was modified.", 
								VersionedDocument.fromBean(setting).toXML(),
								previousAuditContent);
						
						send(AlertDefinitionView.this.getParent(), Broadcast.EXACT, 
								new PanelModeChanged(target, AlertDefinitionPanel.PanelMode.VIEW));
					}
				}.add(new ConfirmBehavior("Are you sure you want to delete this definition?")));
			}
			
		});
		
		// A page size of Integer.MAX_VALUE puts every definition on one page, so the table never
		// pages.
		DataTable<AlertDefinition> dataTable = new DataTable<AlertDefinition>("defs", columns, 
				new AlertDefProvider(),  Integer.MAX_VALUE);
		
		// The cast assumes the provider is an ISortableDataProvider; if it were not, construction
		// would throw ClassCastException.
		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, (ISortableDataProvider<AlertDefinition>) dataTable.getDataProvider()));
		dataTable.addBottomToolbar(new NoRecordsToolbar(dataTable, Model.of("No Alert Definition Found")));
		
		add(dataTable);
		
		// Sends EDIT without setting a definition, unlike the row edit link, so the parent
		// receives no definition to edit.
		Component addLink = new AjaxLink<Void>("addlink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				send(AlertDefinitionView.this.getParent(), Broadcast.EXACT, 
						new PanelModeChanged(target, AlertDefinitionPanel.PanelMode.EDIT));
			}
		};
		add(addLink);
		
		// The bulk links are plain Links, not Ajax, so each click is a full request that
		// re-renders the page.
		Link<Void> enableLink = new Link<Void>("enableLink") {

			@Override
			public void onClick() {
				onSelectionAction(Action.ENABLED);
			}
			
		};
		add(enableLink);
		
		Link<Void> disableLink = new Link<Void>("disableLink") {

			@Override
			public void onClick() {
				onSelectionAction(Action.DISABLED);
			}
			
		};
		add(disableLink);
		
		Component removeLink = new Link<Void>("removeLink") {

			@Override
			public void onClick() {
				onSelectionAction(Action.REMOVED);
			}
			
		}.add(new ConfirmBehavior("Are you sure you want to remove the selected defintions?"));
		add(removeLink);
	}
	
	// The constant's name is reused in the session message, lower-cased: REMOVED becomes
	// "removed".
	enum Action {
		ENABLED,
		DISABLED,
		REMOVED
	}
	
	// Applies one action to every ticked definition. An empty selection returns before the setting
	// is loaded, so nothing is saved or audited. Otherwise the loop changes each definition in the
	// loaded setting, and then a single save and a single audit entry cover the whole batch.
	private void onSelectionAction(Action action) {
		Set<AlertDefinition> set = selectionColumn.getSelections();

		if (set.isEmpty()) {
			return;
		}
		
		AlertSetting setting = AlertSetting.get(false);
		String previousAuditContent = VersionedDocument.fromBean(setting).toXML();
		
		for (AlertDefinition each : set) {
			// ENABLED and DISABLED write the changed definition back at the index found by its
			// name; REMOVED passes the selected object to removeDefinition.
			switch (action) {
			case ENABLED:
				each.setEnabled(true);
				setting.updateDefinition(each, setting.getDefintionIndex(each.getName()));
				break;
			case DISABLED:
				each.setEnabled(false);
				setting.updateDefinition(each, setting.getDefintionIndex(each.getName()));
				break;
			case REMOVED:
				setting.removeDefinition(each);
				break;
			}
		}
		
		setting.save();
		
		AuditManager.instance.audit("Administration::Plugin", 
				"Alert setting was modified.", 
				VersionedDocument.fromBean(setting).toXML(),
				previousAuditContent);

		// Clearing the selection keeps the same rows from being hit again by the next bulk click.
		selectionColumn.getSelections().clear();
		
		// For example, the ENABLED action gives the message "Select definitions are enabled".
		getSession().info("Select definitions are " + action.name().toLowerCase());
	}

	private class AlertDefProvider extends ListDataProvider<AlertDefinition> {
		
		
		
		public AlertDefProvider() {
			// The list passed here is empty; the rows are supplied by the getList override below.
			super(new ArrayList<AlertDefinition>());
		}

		@Override
		protected List<AlertDefinition> getList() {
			AlertSetting setting = AlertSetting.get(false);
			
			return setting.getDefinitions();
		}
	}
}
