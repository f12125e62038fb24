/*
 * A Wicket panel that lists the current configuration's variables (from
 * Context.getConfiguration()) in a single-page table, with a filter box, a hide-inherited toggle,
 * and operations to add, copy, delete and reorder them. The fields hideInherited and matchWith are
 * shared state: the toggle and text field write them and ask for the table to be repainted, and
 * the table's data provider reads them on each render. Add, edit, copy and find actions swap this
 * panel for an editor or overrides panel under the same id. Deletion and drag reordering change
 * the configuration's own variable list and then call ConfigurationManager.saveVariables.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.component.configuration.ConfigurationSubordinateChooser;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.configuration.OverrideDiffPanel;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.viewer.PolymorphicPropertyViewer;
import com.welremex.quickbuild.web.component.viewer.PropertyViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

/**
 * This panel display variables in current configuration.
 * 
 */
public class VariablesPanel extends Panel {
	
	/**
	 * Passed to each row's InheritIndicator as the name of the setting being shown.
	 */
	public static final String SETTING_NAME = "variables";
	
	/**
	 * Starts false. The provider passes its negation as the first argument to findVariables and
	 * findVariableNames.
	 */
	private boolean hideInherited;
	
	/**
	 * Null until the user types. It is passed unchanged to the find methods, so their handling of
	 * null decides the unfiltered case.
	 */
	private String matchWith;
	
	/**
	 * Created only when the user may edit settings, and stays null otherwise. The delete link that
	 * reads it sits inside the operations container, which is shown only under the same check.
	 */
	private SelectionColumn<Variable> selectionColumn; 
	
	/**
	 * The target that the checkbox and filter field repaint, which is why its markup id is output
	 * below.
	 */
	private DataTable<Variable> table;
	
	public VariablesPanel(String id) {
		super(id);
        
        // Visibility is checked again on every configure, so a change in edit permission takes
        // effect on the next render without rebuilding the panel.
        WebMarkupContainer operations = new WebMarkupContainer("operations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
        	
        };
        add(operations);
        
        operations.add(new Link<Void>("addNew") {
			@Override
			public void onClick() {
		        // Passing its own id lets the editor take this panel's place in the markup. A
		        // fresh Variable is passed with null and false, where the row's edit link passes
		        // the existing name.
		        VariablesPanel.this.replaceWith(new VariableEdit(id, new Variable(), null, false));
			}
        	
        });
        
        operations.add(new WebMarkupContainer("copyFrom").add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// The chooser's selection flow calls getSubordinateNames to list the choices, then
				// subordinateSelected with the picked name.
				return new ConfigurationSubordinateChooser(componentId) {

					@Override
					protected List<String> getSubordinateNames(Configuration configuration) {
						// Sorting happens on a new list, so whatever getVariableNames returned is
						// left in its original order.
						List<String> subordinateNames = new ArrayList<>();
						subordinateNames.addAll(configuration.getVariableNames());
						Collections.sort(subordinateNames);
						return subordinateNames;
					}

					@Override
					protected void subordinateSelected(Configuration configuration, String subordinateName) {
						Variable var = configuration.findVar(subordinateName);
						// The name came from this configuration's own name list, and
						// Validate.notNull throws IllegalArgumentException if findVar does not
						// resolve it.
						Validate.notNull(var);
						VariablesPanel.this.replaceWith(new VariableEdit(id, var, null, true));
					}
					
				};
			}
        	
        }));
        
        operations.add(new Link<Void>("deleteSelected") {

			@Override
			public void onClick() {
				Configuration configuration = Context.getConfiguration();
				List<Variable> deleted = new ArrayList<>();
				// Selections are stored as Serializable and cast back, so the column must only
				// ever hold Variable rows.
				for (Serializable each: selectionColumn.getSelections()) {
					Variable var = (Variable) each;
					boolean found = false;
					// Names are matched against getVariables(), the configuration's own list. A
					// selected variable declared in an ancestor has no match there, so it is left
					// alone and reported through a session warning. The break removes at most one
					// entry per name.
					for (Iterator<Variable> it = configuration.getVariables().iterator(); it.hasNext();) {
						if (it.next().getName().equals(var.getName())) {
							it.remove();
							deleted.add(var);
							found = true;
							break;
						}
					}
					if (!found) 
						getSession().warn("Can not delete inherited variable: " + var.getName());
				}
				// The save runs even when every selection was inherited and nothing was removed.
				ConfigurationManager.instance.saveVariables(configuration);
				// This runs after a single save covering all removals. It audits only the
				// variables actually removed above.
				for (Variable var: deleted) {
					AuditManager.instance.audit(configuration, "Variable '" + var.getName() + "' was deleted.");
				}
				// Clearing stops removed or warned rows from staying selected on the next render.
				selectionColumn.getSelections().clear();
			}
        	
        }.add(new ConfirmBehavior("Do you really want to delete selected variables?")));

        // The model reads and writes the panel field directly. detach is empty because the model
        // holds no state of its own.
        operations.add(new AjaxCheckBox("hideInherited", new IModel<Boolean>(){

			@Override
			public void detach() {
			}

			@Override
			public void setObject(Boolean object) {
				hideInherited = object;
			}

			@Override
			public Boolean getObject() {
				return hideInherited;
			}
        	
        }) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Repainting the table makes the provider query again with the new flag.
				target.add(table);
			}
        });
        
		operations.add(new TextField<String>("matchWith", new IModel<String>() {

			@Override
			public void detach() {
			}

			@Override
			public String getObject() {
				return matchWith;
			}

			@Override
			public void setObject(String object) {
				matchWith = object;
			}
			
		}).add(new OnChangeAjaxBehavior() {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(table);
			}
			
		}.setThrottleDelay(Duration.milliseconds(500))));

        // Column order is the optional selection column, then Name, Description, Value, Prompt
        // Setting and Inheritable.
        List<IColumn<Variable>> columns = new ArrayList<>();
		if (SecurityHelper.isEditSettingAllowed())
			columns.add(selectionColumn = new SelectionColumn<>());
        
        columns.add(new AbstractColumn<Variable>(new Model<String>("Name")) {

			@Override
			public void populateItem(Item<ICellPopulator<Variable>> cellItem, String componentId, final IModel<Variable> rowModel) {
				Fragment fragment = new Fragment(componentId, "nameFrag", VariablesPanel.this);
				cellItem.add(fragment);
				
				cellItem.add(AttributeModifier.replace("nowrap", "true"));

				final Variable var = rowModel.getObject();
		        Configuration configuration = Context.getConfiguration();

		        // declarer is the configuration that supplies the variable as seen from here.
		        // override is the same lookup starting from the parent, and is null at the root.
		        // For a variable declared only in parent P and viewed from child C, declarer is P,
		        // so inherited is true and the edit icon reads "Overwrite".
		        Configuration declarer = configuration.findVarDeclarer(var.getName());
		        Validate.notNull(declarer);
		        Configuration override = configuration.getParent();
		        if (override != null)
		        	override = override.findVarDeclarer(var.getName());
		        
				// Ids are compared rather than the objects themselves, so two different instances
				// of the same configuration still count as equal.
				final boolean inherited = !declarer.getId().equals(configuration.getId());

		        fragment.add(new Label("name", var.getName()));
		        
		        Link<?> link;
		        fragment.add(link = new Link<Void>("edit") {

					@Override
					public void onClick() {
				        VariablesPanel.this.replaceWith(new VariableEdit(id, var, var.getName(), false));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						setVisible(SecurityHelper.isEditSettingAllowed());
					}
		        	
		        });
				link.add(new WebMarkupContainer("icon") {

					@Override
					protected void onComponentTag(ComponentTag tag) {
						super.onComponentTag(tag);
						
						tag.put("src", inherited?"/images/overwrite.png":"/images/edit.png");
						tag.put("title", inherited?"Overwrite this variable":"Edit this variable");
					}
					
				});
				
				WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
				// The drag handle appears only on rows that newRowItem marks "sortable", which
				// keeps it in step with the rows the sort behavior can move.
				dragHandle.setVisible(!inherited && SecurityHelper.isEditSettingAllowed());
				fragment.add(dragHandle);
				
		        fragment.add(new InheritIndicator("inherit", declarer, override, SETTING_NAME));
		        
		        fragment.add(new OverrideDiffPanel("diff", declarer, override) {

					@Override
					protected Object getSetting(Configuration configuration) {
						// The name is read from the row model on each call, not from the captured
						// var.
						String name = rowModel.getObject().getName();
						return configuration.getVar(name);
					}
		        	
		        });
		        
		        fragment.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
				        VariablesPanel.this.replaceWith(new VariableEdit(id, var, null, true));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						setVisible(SecurityHelper.isEditSettingAllowed());
					}
		        	
		        });
		        
		        fragment.add(new Link<Void>("find") {

					@Override
					public void onClick() {
				        VariablesPanel.this.replaceWith(new VariableOverridesPanel(id, var.getName()));
					}
		        	
		        }.setVisible(!inherited));
			}
        	
        });
        
        columns.add(new AbstractColumn<Variable>(new Model<String>("Description")) {

			@Override
			public void populateItem(Item<ICellPopulator<Variable>> cellItem, String componentId, IModel<Variable> rowModel) {
				Variable var = rowModel.getObject();
				
				cellItem.add(new Label(componentId, var.getDescription()));
			}
        	
        });
        
        columns.add(new AbstractColumn<Variable>(new Model<String>("Value")) {

			@Override
			public void populateItem(Item<ICellPopulator<Variable>> cellItem, String componentId, IModel<Variable> rowModel) {
				Variable var = rowModel.getObject();
				// The value is shown through its valueProvider property with a polymorphic viewer,
				// because the provider's concrete class decides how it renders.
				cellItem.add(new PolymorphicPropertyViewer(componentId, Variable.class, new ViewContext(var).getProperty("valueProvider")));
			}
        	
        });
        
        columns.add(new AbstractColumn<Variable>(new Model<String>("Prompt Setting")) {

			@Override
			public void populateItem(Item<ICellPopulator<Variable>> cellItem, String componentId, IModel<Variable> rowModel) {
				Variable var = rowModel.getObject();
				ViewContext context = new ViewContext(var);
				cellItem.add(new PropertyViewer(componentId, context.getBeanClass(), context.getProperty("promptSetting")));
			}
        	
        });
        
        columns.add(new AbstractColumn<Variable>(new Model<String>("Inheritable")) {

			@Override
			public void populateItem(Item<ICellPopulator<Variable>> cellItem, String componentId, IModel<Variable> rowModel) {
				Variable var = rowModel.getObject();
				cellItem.add(new Label(componentId, String.valueOf(var.isInheritable())));
			}
        	
        });
        
        // Integer.MAX_VALUE rows per page keeps every variable on one page. That is why the
        // iterator can ignore first and count and return the full list.
        table = new DefaultDataTable<Variable>("vars", columns, 
        		new DataProvider<Variable>(){

					@Override
					public Iterator<? extends Variable> iterator(int first, int count) {
				    	// iterator and size come from separate lookups, so they must agree on the
				    	// count for the same flag and filter.
				    	return Context.getConfiguration().findVariables(!hideInherited, matchWith).iterator();
					}

					@Override
					public int size() {
				    	return Context.getConfiguration().findVariableNames(!hideInherited, matchWith).size();
					}
        			
        		}, Integer.MAX_VALUE) {

            @Override
            protected Item<Variable> newRowItem(String id, int index, final IModel<Variable> model) {
                // Rows declared here get the "sortable" class, and the sort behavior's
                // items("tr.sortable") lets only those rows be dragged. Inherited rows stay fixed.
                Item<Variable> item = super.newRowItem(id, index, model);
 
                Variable var = item.getModelObject();
                
                Configuration configuration = Context.getConfiguration();
                Configuration declarer = configuration.findVarDeclarer(var.getName());
                Validate.notNull(declarer);
                boolean inherited = !declarer.getId().equals(configuration.getId());
                
        		if (!inherited)
                    item.add(new AttributeAppender("class", new Model<String>("sortable"), " "));
        		
                return item;
            }
        };
        add(table);
        // Without a markup id, the target.add(table) calls above cannot update the table in place.
        table.setOutputMarkupId(true);
        
        // Reordering is attached only for users who may edit settings, matching the drag-handle
        // visibility.
        if (SecurityHelper.isEditSettingAllowed()) {
	        table.add(new SortBehavior(){
	
				@Override
				public void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to) {
					
					// Indexes count the "tr.sortable" rows, which are the variables declared here
					// that match the filter, and are mapped to this configuration's own variable
					// list. Removing first shifts later items: moving index 0 to 2 in
					// [a,b,c,d] gives [b,c,a,d].
					List<Variable> variables = Context.getConfiguration().getVariables();
					// Passing false gives the same rows the table shows when hideInherited is set.
					// These line up with the sortable rows that the drag indexes count.
					List<Variable> rows = Context.getConfiguration().findVariables(false, matchWith);
					// The target position is looked up before the removal, so it is an index into
					// the unshifted list.
					int toIndex = variables.indexOf(rows.get(to.getItemIndex()));
					Variable var = variables.remove(variables.indexOf(rows.get(from.getItemIndex())));
					variables.add(toIndex, var);
	            	// Each drop is saved right away. The table is not repainted here, because the
	            	// browser already shows the new order.
	            	ConfigurationManager.instance.saveVariables(Context.getConfiguration());
				}
	        
	        }.sortable(">tbody").handle(".ui-draggable").items("tr.sortable"));
        }
	}

}
