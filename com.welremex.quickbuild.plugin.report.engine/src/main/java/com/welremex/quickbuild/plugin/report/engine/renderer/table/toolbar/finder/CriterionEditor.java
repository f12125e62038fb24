/*
 * Edits one SearchCriterion in place: dropdowns for include or exclude, the column, the operator
 * and the connective, plus a value editor whose form follows the column's type. Each widget binds
 * straight to the criterion through a PropertyModel, so edits change the object held in the parent
 * panel's list. Column lookups, option lists and row removal go through the owning
 * AdvancedSearchPanel, and the index passed in names this row to its onRemove. Choosing a new
 * column resets the operator and value, swaps the value editor and redraws the whole editor.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.finder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Connective;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Func;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Funcs;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.IncExc;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SearchCriterion;
import com.welremex.quickbuild.plugin.report.engine.datatype.AbstractCollectionType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.List;
import java.util.Locale;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.convert.IConverter;

@SuppressWarnings("serial")
public class CriterionEditor extends Panel {
	final SearchCriterion condition;
	final AdvancedSearchPanel parentPanel;
	/**
	 * Position of this row in the parent's conditions list when it was drawn; passed to onRemove.
	 */
	final int index;
	
	public CriterionEditor(String id, SearchCriterion condition, int index, AdvancedSearchPanel parentPanel) {
		super(id);
		// A null criterion is rejected with IllegalArgumentException.
		Preconditions.checkArgument(condition != null);
		this.condition = condition;
		this.parentPanel = parentPanel;
		this.index = index;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		setOutputMarkupId(true);
		
		DropDownChoice<IncExc> complementChoice = new DropDownChoice<IncExc>("complementChoice", 
				new PropertyModel<IncExc>(condition, "include"),
				Lists.newArrayList(IncExc.values()));
		// Posts the choice on change, so the criterion is updated at once without submitting the
		// form.
		complementChoice.add(new UpdateBeanBehavior());
		add(complementChoice);
		
		
		DropDownChoice<String> columnChoice = new DropDownChoice<String>("columnChoice", 
				new PropertyModel<String>(condition, "displayName"),
				parentPanel.getAvailableColumnNames());
		columnChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				DataColumn column = parentPanel.getColumnByDisplayName(condition.getDisplayName());
				
				// pick a default operator matching the newly selected column's type
				if (column.getDataType() instanceof EnumType) {
					// Enum columns start with EQUAL and numeric ones with GREATER_THAN; any other
					// type falls through to CONTAINING.
					condition.setOp(Funcs.EnumFunc.EQUAL);
				} else if (column.getDataType().isNumericType()) {
					condition.setOp(Funcs.NumberFunc.GREATER_THAN);
				} else {
					condition.setOp(Funcs.StringFunc.CONTAINING);
				}				
				
				// The old value may not suit the new column's type, so it is cleared before
				// addOrReplace puts a fitting editor under the id "value".
				condition.setValue(null);
				addOrReplace(createValueComponent("value", condition));
				// The whole editor is redrawn so the operator list, worked out from the model, and
				// the new value editor both refresh.
				target.add(CriterionEditor.this);
			}
		});
		add(columnChoice);

		// Options are worked out on each render from the current column: none before a column is
		// picked, only CONTAINING for collection types, which are checked first, then enum, number
		// or string operators.
		DropDownChoice<?> expChoice = new DropDownChoice<Func>("expChoice", 
				new PropertyModel<Func>(condition, "op"),
				new AbstractReadOnlyModel<List<? extends Func>>() {

					@Override
					public List<? extends Func> getObject() {
						String name = condition.getDisplayName();
						if (Strings.isNullOrEmpty(name))
						{
							return Lists.newArrayList();
						}
						
						DataColumn column = parentPanel.getColumnByDisplayName(name);
						DataType dt = column.getDataType();
						if(dt.isCollectionType()) {
							return Lists.newArrayList(Funcs.StringFunc.CONTAINING);
						} else if(dt instanceof EnumType) {
							return Lists.newArrayList(Funcs.EnumFunc.values());
						} else {
							if(dt.isNumericType())
								return Lists.newArrayList(Funcs.NumberFunc.values());
							else
								return Lists.newArrayList(Funcs.StringFunc.values());
						}
					}
			
		}, new IChoiceRenderer<Func>() {
			@Override
			public Object getDisplayValue(Func object) {
				return object.getDisplayName();
			}

			@Override
			public String getIdValue(Func object, int index) {
				// The id is the operator's toString, so a posted id matches only if one of the
				// current choices gives that same string.
				return object.toString();
			}
			
		});
		
		expChoice.add(new UpdateBeanBehavior());
		add(expChoice);
		
		DropDownChoice<Connective> logicChoice = new DropDownChoice<Connective>("logicChoice", 
				new PropertyModel<Connective>(condition, "Connective"), 
				Lists.newArrayList(Connective.values()));
		logicChoice.add(new UpdateBeanBehavior());
		
		add(logicChoice);

		add(createValueComponent("value", condition));
		
		// Skips form processing, so removal works even when other rows hold invalid input;
		// EditorHelper.updateFormModels runs before the parent removes the row at this index.
		add(new AjaxSubmitLink("removeFilter") {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				EditorHelper.updateFormModels(form);
				parentPanel.onRemove(target, index);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
			
		}.setDefaultFormProcessing(false));
	}
	
	/**
	 * Wicket's updating behavior converts the input and updates the model before onUpdate, so the
	 * empty onUpdate is enough.
	 */
	class UpdateBeanBehavior extends AjaxFormComponentUpdatingBehavior {
		
		public UpdateBeanBehavior() {
			super("onchange");
		}
		
		public UpdateBeanBehavior(String event) {
			super(event);
		}

		@Override
		protected void onUpdate(AjaxRequestTarget target) {
		}
	}

	/**
	 * Enum columns get a dropdown of that enum's values; rows with no column yet, and all other
	 * columns, get a text field.
	 */
	Component createValueComponent(String id, SearchCriterion condition) {
		String name = condition.getDisplayName();
		if(condition == null || Strings.isNullOrEmpty(name)) {
			return new TextFrag(id, condition);
		} else {
			DataColumn column = parentPanel.getColumnByDisplayName(name);
			if(column.getDataType() instanceof EnumType) {
				return new EnumFrag(id, condition);
			} else {
				return new TextFrag(id, condition);
			}
		}
	}
	
	// collection-typed values are kept as the raw entered string
	class ObjectConverter implements IConverter<Object> {
		final DataType dataType;
				
		public ObjectConverter(DataType dataType) {
			this.dataType = dataType;
		}

		@Override
		public Object convertToObject(String value, Locale locale) {
			// Collection-typed input passes through as the entered string both ways; other types
			// go through the data type's fromString and asString with a null second argument and
			// the locale.
			if(dataType instanceof AbstractCollectionType) {
				return value;
			} else {
				return dataType.fromString(value, null, locale);
			}
		}

		@Override
		public String convertToString(Object value, Locale locale) {
			if(dataType instanceof AbstractCollectionType) {
				return (String) value;
			} else {
				return dataType.asString(value, null, locale);
			}
		}
		
	}
	
	/**
	 * Uses the "textType" markup fragment of the enclosing editor; its converter is picked when
	 * conversion runs, from the column chosen at that moment, or the string type when none is
	 * chosen yet.
	 */
	class TextFrag extends Fragment {
		public TextFrag(String id, final SearchCriterion condition) {
			super(id, "textType", CriterionEditor.this);
			setOutputMarkupId(true);
			add(new TextField<Object>("value", new PropertyModel<Object>(condition, "value")) {

				@SuppressWarnings("unchecked")
				@Override
				public <C> IConverter<C> getConverter(Class<C> type) {
					String name = condition.getDisplayName();
					if (Strings.isNullOrEmpty(name))
					{
						return (IConverter<C>) new ObjectConverter(DataTypes.STRING);
					}
					
					DataColumn column = parentPanel.getColumnByDisplayName(name);
					return (IConverter<C>) new ObjectConverter(column.getDataType());
				}
				
			});
		}
	}
	
	/**
	 * Made only for enum columns by createValueComponent and replaced when the column changes, so
	 * the EnumType casts below hold for as long as it is shown.
	 */
	class EnumFrag extends Fragment {
		public EnumFrag(String id, final SearchCriterion condition) {
			super(id, "enumType", CriterionEditor.this);
			setOutputMarkupId(true);
			
			DropDownChoice<?> choice = new DropDownChoice<Object>("value", new PropertyModel<Object>(condition, "value"),
					new AbstractReadOnlyModel<List<String>>() {

				@Override
				public List<String> getObject() {
					String name = condition.getDisplayName();
					DataColumn column = parentPanel.getColumnByDisplayName(name);
					EnumType type = (EnumType) column.getDataType();
					return Lists.newArrayList(type.getValues());
				}
				
			}) {

				@SuppressWarnings("unchecked")
				@Override
				public <C> IConverter<C> getConverter(Class<C> type) {
					String name = condition.getDisplayName();
					DataColumn column = parentPanel.getColumnByDisplayName(name);
					return (IConverter<C>) new ObjectConverter(column.getDataType());
				}
			};
			
			// Saves the picked value as soon as it changes, like the other dropdowns.
			choice.add(new UpdateBeanBehavior());
			add(choice);
		}
	}
	
	public SearchCriterion getCondition() {
		return condition;
	}
}
