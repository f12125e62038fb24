package com.welremex.quickbuild.web.component.datatablesupport;

import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.lang.PropertyResolver;

/**
 * Column showing a property of the entity of each row, where rows are entity ids as given by
 * EntityProvider. The title is the display name of the property. A sortable column sorts by the
 * property.
 */
@SuppressWarnings("serial")
public class EntityColumn extends AbstractColumn<Long> {

	private final Class<? extends AbstractEntity> entityClass;
	
	private final String propertyName;
	
	private String cssClass;
	
	public EntityColumn(Class<? extends AbstractEntity> entityClass, String propertyName, boolean sortable) {
		this(entityClass, propertyName, sortable, 
				EditorHelper.getName(BeanUtils.getGetter(entityClass, propertyName)));
	}
	
	protected EntityColumn(Class<? extends AbstractEntity> entityClass, String propertyName, boolean sortable, 
			String title) {
		super(Model.of(title), sortable ? propertyName : null);
		this.entityClass = entityClass;
		this.propertyName = propertyName;
	}
	
	@Override
	public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
		cellItem.add(createItemComponent(componentId, rowModel));
	}

	/**
	 * Creates the component shown in the cell of a row. By default it is a label of the property
	 * value; dates are formatted, and null shows nothing.
	 */
	protected Component createItemComponent(String componentId, final IModel<Long> rowModel) {
		return new Label(componentId, new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return format(getPropertyValue(rowModel));
			}
			
		});
	}
	
	private Object getPropertyValue(IModel<Long> rowModel) {
		AbstractEntity entity = DataManager.instance.loadEntity(entityClass, rowModel.getObject());
		return PropertyResolver.getValue(propertyName, entity);
	}
	
	protected String format(Object value) {
		if (value == null)
			return "";
		else if (value instanceof Date)
			return DateUtils.formatDateTime((Date) value);
		else
			return value.toString();
	}
	
	@Override
	public String getCssClass() {
		return cssClass;
	}

	/**
	 * Returns this, so the call can be chained onto the constructor.
	 */
	public EntityColumn setCssClass(String cssClass) {
		this.cssClass = cssClass;
		return this;
	}
	
}
