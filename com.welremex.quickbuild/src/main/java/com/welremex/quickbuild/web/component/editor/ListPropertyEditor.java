/*
 * Renders a list-valued bean property as an editable table, with one row per element and one
 * column per Editable getter of the element type. The property value is a list of EditContext
 * objects, and a parallel list of Selectable wrappers mirrors it. The add, delete and sort
 * handlers change both lists at the same indexes, so row i always shows element i. Each cell hands
 * off to a PropertyEditor for one element property, and add and delete repaint the whole panel
 * through Ajax. The getter, element class and column list are resolved lazily from beanClass and
 * the property name, and are cached in transient fields.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Sortable;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Selectable;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.component.help.PropertyHelpPanel;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class ListPropertyEditor extends Panel {
	
	/**
	 * Owner type of the edited property; getGetter uses it with the property name to find the list
	 * getter.
	 */
	private Class beanClass;

    private EditContext.EditableProperty property;

    /**
     * Transient, so it is empty after deserialization and getGetter refills it on next use.
     */
    private transient Method getter;
    
    private transient Class elementClass;
    
    /**
     * Column getters in display order, built once by getElementEditables and shared by the header
     * and every row.
     */
    private transient List<Method> elementEditables;
    
	public ListPropertyEditor(String id, String title, final Class beanClass, final EditContext.EditableProperty property) {
		super(id);
		
		this.beanClass = beanClass;
		this.property = property;

		// The property value is used as the live list, so adding or removing here changes the
		// bean's own list.
		final List<Object> editContexts = (List<Object>) property.getValue();
		// Holds the per-row checkbox state; it must stay the same length and order as
		// editContexts.
		final List<Selectable<Object>> selectableEditContexts = Selectable.wrap(editContexts);
		
		add(new Label("title", title) {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Only a null title hides the label; an empty string still renders it.
				setVisible(title!=null);
			}
		});
		
		AjaxButton addNew = new IndicatingAjaxButton("addNew") {

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Default form processing is off for this button, so this pushes the posted input
				// into the models first; otherwise edits typed into other rows would be lost when
				// the panel repaints.
				EditorHelper.updateFormModels(form);
				
		    	try {
			        // getElementClass throws if the element type cannot be resolved or is a system
			        // type.
			        Constructor constructor = ClassUtils.getConstructor(getElementClass(), beanClass);
			        Object instance;
			        
			        // If the element class has a constructor accepting the parent bean class, 
			        // it is called with a null argument.
			        if (constructor != null)
			        	instance = constructor.newInstance(new Object[]{null});
			        else
				    	instance = getElementClass().newInstance();

		    		// The new element goes to the end of both lists, so the indexes of the two
		    		// lists stay aligned.
		    		EditContext newEditContext = new EditContext(instance);
			    	editContexts.add(newEditContext);
			    	selectableEditContexts.add(new Selectable<Object>(newEditContext));
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
                
				target.add(ListPropertyEditor.this);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
		};
		 
		addNew.add(new SvgIcon("icon", OctIcon.plus_16));
		// Skips validation on submit, so rows can be added while other rows are still incomplete.
		addNew.setDefaultFormProcessing(false);
		add(addNew);

		AjaxButton deleteSelected = new IndicatingAjaxButton("deleteSelected") {
			@Override
			public void onSubmit(AjaxRequestTarget target, Form<?> form) {
				EditorHelper.updateFormModels(form);
				
		    	// Removal goes through the iterator so the wrapper list can shrink while it is
		    	// walked, and the element is removed from editContexts by value. With rows A, B, C
		    	// and only B checked, both lists end as A, C.
		    	for (Iterator<Selectable<Object>> it = selectableEditContexts.iterator(); it.hasNext();) {
		    		Selectable<Object> selectable = it.next();
		    		if (selectable.isSelected()) {
		    			editContexts.remove(selectable.getBean());
		    			it.remove();
		    		}
		    	}
		    	
				target.add(ListPropertyEditor.this);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
		};
		
		deleteSelected.add(new SvgIcon("icon", OctIcon.x_16));
		deleteSelected.setDefaultFormProcessing(false);
		add(deleteSelected);
		
		final AjaxCheckBox allSelector = new AjaxCheckBox("allSelector", 
				new IModel<Boolean>() {

					@Override
					public Boolean getObject() {
						// Yields true for an empty list, so the header box reads as checked when
						// there are no rows.
						boolean allSelected = true;
						for (Selectable<Object> selectable: selectableEditContexts) {
							if (!selectable.isSelected())
								allSelected = false;
						}
						return allSelected;
					}

					@Override
					public void setObject(Boolean allSelected) {
						for (Selectable<Object> selectable: selectableEditContexts)
							selectable.setSelected(allSelected);
					}

					@Override
					public void detach() {
					}
					
				}) {

			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				// Each toggle makes a server round trip that runs setObject, which copies the new
				// state into every row's wrapper.
				return true;
			}

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
			}
		};
		allSelector.setOutputMarkupId(true);
		allSelector.add(new Behavior() {
			@Override
			public void onComponentTag(Component component, ComponentTag tag) {
				super.onComponentTag(component, tag);
				
				CharSequence existingOnClickScript = tag.getAttribute("onclick");
				// The script ticks every row-selector box in the same table on the client at once.
				// It runs before any existing onclick script so the Ajax update still fires.
				tag.put("onclick", "var checked=this.checked;$(this).closest('table').find('.row-selector').each(function() {this.checked = checked;});" + existingOnClickScript);
			}
		});
		
		add(allSelector);
		
		ListView<Method> columnHeaders = new ListView<Method>("headerColumns", 
				new LoadableDetachableModel<List<Method>>() {

					@Override
					protected List<Method> load() {
						// The header and the per-row columns load the same cached list, so header
						// cells line up with editor cells.
						return getElementEditables();
					}
					
				}) {

					@Override
					protected void populateItem(final ListItem<Method> item) {
						final Method method = item.getModelObject();
						String propName = BeanUtils.getPropertyName(method); 

						item.add(new Label("name", EditorHelper.getName(method)));
						// A getter for property buildName gives the class prop-buildname; the
						// cells below get the same class.
						item.add(AttributeAppender.append("class", "prop-" + propName.toLowerCase()));
						
						final WebMarkupContainer helpTrigger = new WebMarkupContainer("helpTrigger");
						item.add(helpTrigger);

						// The trigger is hidden when the getter has no description, even though
						// its popup is still attached.
						if (EditorHelper.getDescription(method) == null)
							helpTrigger.setVisible(false);

			 			helpTrigger.add(new PopupBehavior() {

							@Override
							protected Component getPopup(String componentId) {
								return new PropertyHelpPanel("helpPanel", new LoadableDetachableModel<Method>() {

									@Override
									protected Method load() {
										// The popup reads the method from the item model each time
										// instead of keeping a direct reference to it.
										return item.getModelObject();
									}
									
								}).add(new AttributeAppender("class", new Model<String>("help"), " "));
							}
			 				
			 			}.hoverMode(true));		 			
					}
			
		};
		add(columnHeaders);
		
		WebMarkupContainer sortBody = new WebMarkupContainer("sortBody");
		add(sortBody);
		
		sortBody.add(new ListView<Selectable<Object>>("rows", selectableEditContexts) {

			@SuppressWarnings("unchecked")
			@Override
			protected ListItem<Selectable<Object>> newItem(int index, final IModel<Selectable<Object>> itemModel) {
				return new ElementItem(index, itemModel);
			}

			@Override
			protected void populateItem(final ListItem<Selectable<Object>> rowItem) {
				EditContext editContext = (EditContext) rowItem.getModelObject().getBean();
				
				// A single space stands as text when there is no error; the label is hidden in
				// that case below.
				rowItem.add(new Label("error", (editContext.getError()!=null?editContext.getError():" ")) {

					@Override
					protected void onComponentTag(ComponentTag tag) {
						super.onComponentTag(tag);
						
						// Spans one cell more than there are editable columns; with 3 columns the
						// error cell spans 4.
						tag.put("colspan", getElementEditables().size()+1);
					}
					
				});
				
				if (editContext.getError() == null)
					rowItem.get("error").setVisible(false);
				
				rowItem.add(new WebMarkupContainer("dragHandle"));
				// The handle shows only when the list getter carries Sortable, the same test that
				// adds SortBehavior below.
				rowItem.get("dragHandle").setVisible(getGetter().getAnnotation(Sortable.class)!=null);
				
				rowItem.add(new AjaxCheckBox("rowSelector", new IModel<Boolean>(){

					@Override
					public Boolean getObject() {
						return rowItem.getModelObject().isSelected();
					}

					@Override
					public void setObject(Boolean selected) {
						rowItem.getModelObject().setSelected(selected);
					}

					@Override
					public void detach() {
					}
					
				}) {

					@Override
					protected boolean wantOnSelectionChangedNotifications() {
						return true;
					}
					
					@Override
					protected void onUpdate(AjaxRequestTarget target) {
						// Repaints the header box so it shows whether every row is now selected.
						target.add(allSelector);
					}
					
				});
				
				rowItem.add(new ListView<Method>("columns", 
						new LoadableDetachableModel<List<Method>>() {

							@Override
							protected List<Method> load() {
								return getElementEditables();
							}
							
						}) {

					@Override
					protected void populateItem(ListItem<Method> columnItem) {
						Method getter = columnItem.getModelObject();
						
						String propName = BeanUtils.getPropertyName(getter);
						columnItem.add(AttributeAppender.append("class", "prop-" + propName.toLowerCase()));
						
						// The element is read from the row model when the row is populated, so
						// each cell follows its row after a sort.
						EditContext elementEditContext = (EditContext) rowItem.getModelObject().getBean();
						
						EditContext.EditableProperty elementProperty = elementEditContext.getProperty(propName);
						// Each cell gets its own PropertyEditor, bound to the property of the same
						// name in that element's EditContext.
						Component propertyEditor = new PropertyEditor("editor", elementEditContext.getBeanClass(), elementProperty); 
						columnItem.add(propertyEditor);
					}
					
				});
			}
			
		});

		// Drag sorting is added only for Sortable lists; rows match tr.sortable and are dragged by
		// elements matching .ui-draggable.
		if (getGetter().getAnnotation(Sortable.class) != null) {
			sortBody.add(new SortBehavior() {
				
				@Override
				public void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to) {
					// Moves the entry by removing it and inserting it at the target index in both
					// lists. From 0 to 2 on A, B, C gives B, C, A. No repaint is requested here.
					Object oldEditContext = editContexts.remove(from.getItemIndex());
			    	editContexts.add(to.getItemIndex(), oldEditContext);

			    	Selectable<Object> oldSelectable = selectableEditContexts.remove(from.getItemIndex());
			    	selectableEditContexts.add(to.getItemIndex(), oldSelectable);
				}
				
			}.handle(".ui-draggable").items("tr.sortable"));
		}
		
		// Needed so that target.add(ListPropertyEditor.this) can locate and replace this panel's
		// markup.
		setOutputMarkupId(true);
	}

    private Method getGetter() {
    	if (getter == null)
    		getter = BeanUtils.getGetter(beanClass, property.getName());
    	return getter;
    }

    private Class getElementClass() {
    	if (elementClass == null) {
    		// The type comes from the generic return type, so List<Step> gives Step; when no
    		// element type can be found, the first exception below is thrown.
    		elementClass = ClassUtils.getCollectionElementType(getGetter().getGenericReturnType());
        	if (elementClass == null) {
        		throw new QuickbuildException(ExceptionUtils.buildMessage(
        				"Element type unknown.", 
        				"class", beanClass.getName(), 
        				"property", property.getName()));
        	} else if (ClassUtils.isSystemType(elementClass)) {
        		throw new QuickbuildException(ExceptionUtils.buildMessage(
        				"Not supported element type.", 
        				"class", beanClass.getName(),
        				"property", property.getName()));
        	}
    	}
    	return elementClass;
    }
    
    private List<Method> getElementEditables() {
    	if (elementEditables == null) {
    		elementEditables = new ArrayList<>();
    		// Keeps only getters that carry Editable, then orders them with
    		// EditorHelper.sortAnnotatedElements.
    		List<Method> methods = BeanUtils.getGetters(getElementClass());
			for (Method method : methods) {
				if (method.getAnnotation(Editable.class) != null)
					elementEditables.add(method);
        	}
			EditorHelper.sortAnnotatedElements(elementEditables);
    	}
    	return elementEditables;
    }
    
    /**
     * Raw ListItem subclass that newItem creates for each table row.
     */
    public static class ElementItem extends ListItem {

		public ElementItem(int index, IModel model) {
			super(index, model);
		}

    }
    
}
