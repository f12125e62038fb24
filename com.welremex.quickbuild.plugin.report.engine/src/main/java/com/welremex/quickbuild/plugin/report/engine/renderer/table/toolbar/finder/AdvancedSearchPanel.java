/*
 * Edits a list of search criteria for a data grid and, on apply, sends them to that grid as one
 * composite filter. The list starts from the session's current advanced filter, or from a single
 * blank criterion, and a ListView draws one CriterionEditor per entry, handing each its index and
 * this panel. The editors call back here to remove rows and to look up columns, and every lookup
 * goes through the grid renderer's metadata. The errors set holds the indices of invalid rows:
 * validation rebuilds it, rendering reads it, and removing a row must shift it to match.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.finder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.CompositeFilter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SearchCriterion;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.web.event.AdvancedFilterChanged;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class AdvancedSearchPanel extends Panel {
	private final DataGrid dataGrid;
	
	/**
	 * Bound by the property name "conditions" as the form model and given directly to the list
	 * view, so adding or removing entries here shows on the next render of the form.
	 */
	private List<SearchCriterion> conditions = Lists.newArrayList();
	
	/**
	 * The set is replaced, not only cleared, by validateFilters and onRemove, so the inner
	 * components read the field each time instead of keeping a reference.
	 */
	private Set<Integer> errors = Sets.newHashSet();
	
	public AdvancedSearchPanel(String id, DataGrid dataGrid) {
		super(id);
		this.dataGrid = dataGrid;
		
		// Reopening the dialog resumes the filter held in the session; otherwise one empty row is
		// shown so the form always has a row.
		CompositeFilter advancedFilter = SessionData.get().getFilter().getAdvancedFilter();
		if(advancedFilter != null) {
			conditions.addAll(advancedFilter.getCriterions());
		} else {
			conditions.add(new SearchCriterion());
		}
	}
	
	/**
	 * A row counts as an error when no column is chosen or when isValid returns false, and the set
	 * absorbs an index added twice. A chosen column's name is resolved before isValid is asked.
	 * Example: rows [blank, "Status" with a valid op and value] give {0}.
	 */
	private Set<Integer> validateFilters() {
		errors = Sets.newHashSet();
		for(int i = 0; i < conditions.size(); i++) {
			SearchCriterion crit = conditions.get(i);
			if(Strings.isNullOrEmpty(crit.getDisplayName())) 
				errors.add(i);
			else {
				crit.setColumnName(getColumnByDisplayName(crit.getDisplayName()).getColumnName());
			}
			
			if(!conditions.get(i).isValid()) {
				errors.add(i);
			}
		}
		
		return errors;
	}
	
	/**
	 * Returns null when no row is valid, so the grid then gets a null filter. Otherwise every row,
	 * valid or not, goes into the filter, and column names are refreshed only for valid rows.
	 */
	private CompositeFilter getAdvancedFilter() {
		if(conditions == null || conditions.isEmpty()) {
			return null;
		}
		
		boolean valid = false;
		for(SearchCriterion each:conditions) {
			if(each.isValid()) {
				valid = true;
				DataColumn column = getColumnByDisplayName(each.getDisplayName());
				each.setColumnName(column.getColumnName());
			}
		}
		if(valid)
			return new CompositeFilter(conditions);
		return null;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		setOutputMarkupId(true);
		
		Form<?> form = new Form("advancedForm", new PropertyModel<List<SearchCriterion>>(this, "conditions"));
		form.setOutputMarkupId(true);
		add(form);

		form.add(new IndicatingAjaxButton("applyBtn"){
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				validateFilters();
				// With errors, only the form is redrawn so rows get has-error and the feedback
				// shows. Otherwise the filter goes to the grid alone (Broadcast.EXACT) and the
				// dialog closes.
				if(errors.size() > 0) {
					target.add(form);
				} else {
					send(dataGrid, Broadcast.EXACT, new AdvancedFilterChanged(
							target, getAdvancedFilter()));
					Dialog.closeTopmost(target);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}
			
		});
		
		form.add(new WebMarkupContainer("errorFeedback") {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Checked on each render, so the message goes away once an add or a later
				// validation empties errors.
				setVisibilityAllowed(!errors.isEmpty());
			}
			
		});
		
		form.add(new AjaxLink<Void>("cancelLink") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				Dialog.closeTopmost(target);
			}
			
		});
		
		FilterListView filterList = new FilterListView("conditions");
		form.add(filterList.setRenderBodyOnly(true));
		
		// Default form processing is off, so no validation runs here;
		// EditorHelper.updateFormModels runs on the form before the new row is added, and old
		// error marks are dropped.
		form.add(new AjaxButton("addFilter", (Form)form) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				EditorHelper.updateFormModels(form);
				errors.clear();
				onAdd(target);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
			
		}.setDefaultFormProcessing(false));
	}
	
	class FilterListView extends ListView<SearchCriterion> {
		public FilterListView(String id) {
			super(id, conditions);
		}

		@Override
		protected void populateItem(ListItem<SearchCriterion> item) {
			SearchCriterion condition = item.getModelObject();
			item.setRenderBodyOnly(true);
			// The editor keeps this index for removal, so it must equal the row's position in
			// conditions when the link is clicked.
			Component editor = new CriterionEditor("fieldFrag", condition, item.getIndex(), AdvancedSearchPanel.this);
			int index = item.getIndex();
			if(errors.contains(index)) {
				editor.add(new AttributeAppender("class", Model.of("has-error"), " "));
			}
			item.add(editor);
		}
	}
	
	/**
	 * Keeps errors in step with the shorter list. Example: errors {1,3}, removing index 1 drops 1
	 * and shifts 3 to 2, giving {2}. Removing the last row puts a blank one back, and the whole
	 * panel is redrawn.
	 */
	void onRemove(AjaxRequestTarget target, int index) {
		conditions.remove(index);
		// Set.remove takes an Object, so the boxed int removes that value here, while
		// conditions.remove(index) removes by position.
		errors.remove(index);
		Set<Integer> shifted = Sets.newHashSet();
		for(Integer each : errors)
			shifted.add(each > index ? each - 1 : each);
		errors = shifted;
		if(conditions.isEmpty()) {
			conditions.add(new SearchCriterion());
		}
		target.add(this);
	}
	
	void onAdd(AjaxRequestTarget target) {
		Form<?> form = (Form<?>) get("advancedForm");
		conditions.add(new SearchCriterion());
		target.add(form);
	}
	
	/**
	 * Empty when the renderer has no metadata; otherwise the display names of the searchable
	 * columns, in the order the metadata gives, which fill each editor's column dropdown.
	 */
	List<String> getAvailableColumnNames() {
		ReportMetaData meta = dataGrid.getRenderer().getMeta();
		if(meta == null) {
			return Lists.newArrayList();
		} else {
			List<DataColumn> columns = meta.getSearchableColumns();
			List<String> result = Lists.newArrayList();
			for(DataColumn each:columns)
				result.add(each.getDisplayName());
			return result;
		}
	}
	
	/**
	 * Preconditions throws IllegalArgumentException when the renderer has no metadata.
	 */
	DataColumn getColumnByDisplayName(String displayName) {
		ReportMetaData meta = dataGrid.getRenderer().getMeta();
		Preconditions.checkArgument(meta != null);
		return meta.getColumnByDisplayName(displayName);
	}
	
	String getDisplayNameOfColumn(String columnName) {
		ReportMetaData meta = dataGrid.getRenderer().getMeta();
		Preconditions.checkArgument(meta != null);
		DataColumn column = meta.getColumn(columnName);
		return column.getDisplayName();
	}
}
