/*
 * Shows a collection-typed property as a table. The property's value is a list of ViewContext
 * rows, one per non-null element. The columns are the viewable getters of the element type, which
 * is read from the getter's generic return type. Header cells and each row's cells iterate the
 * same lazily built column list, and each cell's PropertyViewer is found by property name in its
 * row context. An empty list hides the table and shows "notDefined".
 */
package com.welremex.quickbuild.web.component.viewer;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.viewer.ViewContext.ViewableProperty;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

@SuppressWarnings("serial")
public class ListPropertyViewer extends Panel {

	/**
	 * Kept as a field so the column models and cell viewers can reach it after the constructor
	 * returns.
	 */
	private Class<?> elementType;
	
	/**
	 * Being transient, this is null again after serialization, and getColumns rebuilds it from
	 * elementType on next use.
	 */
	private transient List<Method> columns;
	
	@SuppressWarnings({ "unchecked" })
	public ListPropertyViewer(final String id, Class beanClass, final ViewableProperty property) {
		super(id);
		
		WebMarkupContainer table = new WebMarkupContainer("table");
		add(table);
		
		Method getter = BeanUtils.getGetter(beanClass, property.getName());

		List<ViewContext> values;
		try {
			values = (List<ViewContext>) property.getValue();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
		
		// For a getter returning List<Step>, this yields Step. The checks below reject an element
		// type that can't be resolved and system types, since columns come from the element type's
		// getters.
		elementType = ClassUtils.getCollectionElementType(getter.getGenericReturnType());

		if (elementType == null)
			throw new QuickbuildException(ExceptionUtils.buildMessage("Element type unknown.", "class", beanClass.getName(), "property", property.getName()));
		
		if (ClassUtils.isSystemType(elementType))
			throw new QuickbuildException(ExceptionUtils.buildMessage("Not supported element type.", "class", beanClass.getName(), "property", property.getName()));
		
		// Evaluated at render time, so the header reads the same cached column list as every row.
		table.add(new ListView("headerColumns", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				return getColumns();
			}
			
		}) {

			@Override
			protected void populateItem(ListItem item) {
				Method column = (Method) item.getModelObject();
				String propName = EditorHelper.getName(column);
				item.add(new Label("name", propName));
				item.add(AttributeAppender.append("class", "prop-"+propName.toLowerCase()));
			}
			
		});
		
		table.add(new ListView<ViewContext>("rows", values) {

			@Override
			protected void populateItem(ListItem<ViewContext> rowItem) {
				final ViewContext context = rowItem.getModelObject();
				rowItem.add(new ListView("columns", new AbstractReadOnlyModel() {

					@Override
					public Object getObject() {
						return getColumns();
					}
					
				}) {

					@Override
					protected void populateItem(ListItem columnItem) {
						Method column = (Method) columnItem.getModelObject();
						
						String propName = BeanUtils.getPropertyName(column);
						columnItem.add(AttributeAppender.append("class", "prop-"+propName.toLowerCase()));
						
						// The row context stores properties under bean property names, so
						// getProperty finds the matching cell value; it throws if the row lacks
						// that property.
						Component propertyViewer = new PropertyViewer("editor", elementType, context.getProperty(propName));
						columnItem.add(propertyViewer);
					}
					
				});
			}
			
		});
		
		table.setVisible(!values.isEmpty());
		add(new WebMarkupContainer("notDefined").setVisible(values.isEmpty()));
	}
	
	private List<Method> getColumns() {
		if (columns == null)
			columns = ViewContext.getViewables(elementType);
		return columns;
	}
	
}
