/*
 * Lists stored alerts in a paged, sortable table filtered by a time span and by three drop-downs
 * for source node, priority and definition name. The filter values live in fields of this panel,
 * and the provider's getCriterions reads them on each call to build Hibernate restrictions. So a
 * filter change only needs onSettingChanged, which rebuilds the period buttons, resets the table
 * to its first page and re-renders the panel through Ajax. Rows are alert ids, and every cell
 * loads its alert through AlertManager. The alert setting sits in a detachable model that is
 * loaded on demand and released in onDetach.
 */
package com.welremex.quickbuild.plugin.alert.engine.web;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertDefinition;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertSetting;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.alert.engine.web.components.PriorityLabel;
import com.welremex.quickbuild.plugin.alert.engine.web.components.TimeSpanButtonGroup;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.FilterableEntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;

import java.util.Date;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings({"serial", "unchecked"})
public class AlertPanel extends Panel {
	// A LoadableDetachableModel loads the setting at most once per request and drops it on detach,
	// so the setting is not stored with the page.
	private final IModel<AlertSetting> settingModel = new LoadableDetachableModel<AlertSetting>() {

		@Override
		protected AlertSetting load() {
			return AlertSetting.get();
		}
		
	};
	
	// The current time filter, starting at the last hour and replaced through the period buttons'
	// callback.
	private TimeSpan timespan = TimeSpan.LAST_HOUR;
	
	public AlertPanel(String id) {
		super(id);
		setOutputMarkupId(true);
	}
	
	private AlertSetting getPluginSetting() {
		return settingModel.getObject();
	}
	
	static final TimeSpan[] PERIODS = {
		TimeSpan.LAST_HOUR,
		TimeSpan.LAST_2_HOURS,
		TimeSpan.LAST_4_HOURS,
		TimeSpan.LAST_DAY,
		TimeSpan.LAST_WEEK,
		TimeSpan.LAST_MONTH
	};
	
	// The buttons are built with the current timespan so they show the selected period after
	// onSettingChanged rebuilds them; the callback stores the new span and then refreshes.
	protected Component newPeriodButtons(String id) {
		return new TimeSpanButtonGroup(id, timespan) {
			
			@Override
			protected void onTimeSpanChanged(AjaxRequestTarget target, TimeSpan timespan) {
				AlertPanel.this.timespan = timespan;
				AlertPanel.this.onSettingChanged(target);
			}
		};
	}
	
	private void onSettingChanged(AjaxRequestTarget target) {
		// addOrReplace is needed because "periods" already exists after onInitialize, and a plain
		// add with a duplicate id would throw.
		addOrReplace(newPeriodButtons("periods"));
		DataTable<?> dataTable = (DataTable<?>) get("alerts");
		// Going back to page 0 keeps a narrower filter from leaving the table on a page past the
		// end of the new results.
		dataTable.setCurrentPage(0);
		target.add(AlertPanel.this);
	}
	
	private Component createAlertsTable(String id) {
		// The default sort is ctime with ascending set to false, so the newest alerts come first.
		FilterableEntityProvider provider = new FilterableEntityProvider(
				Alert.class, new SortParam("ctime", false), new String[]{"subject", "trigger"}) {
			
			@Override
			public Criterion[] getCriterions() {
				List<Criterion> list = Lists.newArrayList();
				
				// Both endpoints are used, so range() must be bounded at both ends, or Guava's
				// lowerEndpoint or upperEndpoint throws. The ge and le pair makes both ends
				// inclusive.
				Range<Long> range = AlertPanel.this.timespan.range();
				
				list.add(Restrictions.ge("ctime", range.lowerEndpoint()));
				list.add(Restrictions.le("ctime", range.upperEndpoint()));
				

				// "All" means no restriction. Any other value comes from getPriorityList, which is
				// built from AlertPriority names, so valueOf finds a match.
				if (!Objects.equal("All", AlertPanel.this.priority)) {
					list.add(Restrictions.eq("priority", Alert.AlertPriority.valueOf(AlertPanel.this.priority)));
				}
				
				// The source drop-down lists grid node addresses, and they are compared with the
				// alert's trigger property.
				if (!Objects.equal("All", AlertPanel.this.source)) {
					list.add(Restrictions.eq("trigger", AlertPanel.this.source));
				}
				
				
				// A definition's name is matched against the alert's subject.
				if (!Objects.equal("All", AlertPanel.this.definition)) {
					list.add(Restrictions.eq("subject", AlertPanel.this.definition));
				}

				// Criteria from the superclass are appended when present; the null check covers
				// the case where it supplies none.
				Criterion[] crits = super.getCriterions();
				if (crits != null) {
					list.addAll(Lists.newArrayList(crits));
				} 
				
				return Iterables.toArray(list, Criterion.class);
			}
		};
		
		// Shows 50 alerts per page, with search and navigation toolbars above and below the
		// headers.
		EntityDataTable dataTable = new EntityDataTable(id, 
				getTableColumns(), 
				provider,  50);
		
		dataTable.addTopToolbar(new SearchNavToolbar<Alert>(dataTable));
		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, provider));
		dataTable.addBottomToolbar(new SearchNavToolbar<Alert>(dataTable));
		
		return dataTable;
	}
	
	private List<IColumn<Long>> getTableColumns() {
		List<IColumn<Long>> columns = Lists.newArrayList();
		
		columns.add(new EntityColumn(Alert.class, "priority", true) {

			@Override
			protected Component createItemComponent(String componentId, IModel<Long> rowModel) {
				// Each cell loads its alert by id on its own, so every rendered row loads the
				// alert once per column that needs it.
				Alert alert = AlertManager.instance.load(rowModel.getObject());
				Alert.AlertPriority priority = alert.getPriority();
				return new PriorityLabel(componentId, priority);
			}
		}.setCssClass("enum"));
		
		columns.add(new EntityColumn(Alert.class, "subject", true).setCssClass("nowrap-text"));
		
		columns.add(new EntityColumn(Alert.class, "trigger", true).setCssClass("nowrap-text"));
		
		columns.add(new AbstractColumn<Long>(Model.of("Condition Test")) {
			@Override
			public void populateItem(Item<ICellPopulator<Long>> item, String componentId, IModel<Long> rowModel) {
				Long id = rowModel.getObject();
				Alert alert = AlertManager.instance.load(id);
				// Only METRIC alerts have a condition to show. Their definition is looked up by
				// subject, and the cell stays blank if no definition of that name exists.
				if (alert.getCategory() != Alert.AlertCategory.METRIC) {
					item.add(new Label(componentId, ""));
				} else {
					// Goes through the detachable model, so all rows in one request share a single
					// loaded setting.
					AlertSetting setting = getPluginSetting();
					AlertDefinition def = setting.getDefinition(alert.getSubject());
					
					item.add(new Label(componentId, def == null ? "" : def.getCondition().toString()));
				}
			}
			
			@Override
			public String getCssClass() {
				return "text";
			}
		});
		
		columns.add(new AbstractColumn<Long>(Model.of("Alert Message")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> item, String id, IModel<Long> rowModel) {
				Alert alert = AlertManager.instance.load(rowModel.getObject());
				
				String msg = alert.getAlertMessage();
				
				item.add(new Label(id, msg));
			}
			
			@Override
			public String getCssClass() {
				return "text";
			}
		});
		
		// Sortable on ctime; the stored milliseconds are formatted as, for example, "Jan 05, 2024
		// 14:03:00".
		columns.add(new AbstractColumn<Long>(Model.of("Creation Time"), "ctime") {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> item, String id, IModel<Long> rowModel) {
				Alert alert = AlertManager.instance.load(rowModel.getObject());
				item.add(new Label(id, DataTypes.DATE.asString(
						new Date(alert.getCtime()), 
						"MMM dd, yyyy HH:mm:ss")));
			}
			
			@Override
			public String getCssClass() {
				return "nowrap-text";
			}
		});
		
		return columns;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// The form, the buttons and the table are added in that order; onSettingChanged later
		// finds the table by the id "alerts".
		add(new FilterForm("filterForm"));
		
		add(newPeriodButtons("periods"));
		add(createAlertsTable("alerts"));

	}
	
	// This field and the two below are bound by name through PropertyModel, so renaming them
	// breaks the drop-downs at runtime. "All" turns a filter off.
	private String source = "All";
	
	private String priority = "All";
	
	private String definition = "All";
	
	private class FilterForm extends Form<Void> {

		public FilterForm(String id) {
			super(id);
		}

		@Override
		protected void onInitialize() {
			super.onInitialize();

			// The model is recomputed on each getObject, so the source list follows the grid's
			// current nodes, with "All" first.
			IModel<List<String>> sourceModel = new AbstractReadOnlyModel<List<String>>() {
				@Override
				public List<String> getObject() {
					List<GridNode> nodes = Lists.newArrayList(Grid.instance.getAllNodes());
					List<String> list = Lists.newArrayList();
					list.add("All");
					for (GridNode each : nodes) {
						list.add(each.getAddress());
					}
					return list;
				}
			};
			
			DropDownChoice<?> sourceChoice = new DropDownChoice<Object>("source", 
					new PropertyModel<Object>(AlertPanel.this, "source"),
					sourceModel);

			add(sourceChoice);
			
			// The onchange Ajax behavior updates the bound field before onUpdate runs, so
			// getCriterions sees the new value when the table is redrawn.
			sourceChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
				
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					onSettingChanged(target);
				}
			});
			
			
			DropDownChoice<?> priorityChoice = new DropDownChoice<Object>("priority", 
					new PropertyModel<Object>(AlertPanel.this, "priority"),
					this.getPriorityList());

			add(priorityChoice);
			
			
			priorityChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
				
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					onSettingChanged(target);
				}
			});
			
			
			// The list of definition names is built once, at initialization, so definitions added
			// later appear only when the form is rebuilt.
			DropDownChoice<?> defChoice = new DropDownChoice<Object>("definition", 
					new PropertyModel<Object>(AlertPanel.this, "definition"), this.getAllDefNames());

			add(defChoice);
			
			defChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
				
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					onSettingChanged(target);
				}
			});
		}

		private List<String> getPriorityList() {
			List<String> list = Lists.newArrayList();

			list.add("All");
			
			for (Alert.AlertPriority each : Alert.AlertPriority.values()) {
				list.add(each.name());
			}
			
			return list;
		}
		
		private List<String> getAllDefNames() {
			// Calls AlertSetting.get() directly rather than through the panel's detachable model.
			AlertSetting setting = AlertSetting.get();
			List<String> list = Lists.newArrayList();
			list.add("All");
			for (AlertDefinition each : setting.getDefinitions()) {
				list.add(each.getName());
			}
			
			return list;
		}
	}

	@Override
	public void onDetach() {
		if (settingModel != null) {
			settingModel.detach();
		}

		super.onDetach();
	}
}
