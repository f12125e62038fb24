/*
 * Defines a table column that shows one property of each row object as a text label, resolving the
 * value through a Wicket property expression against the row model. Sorting is optional and
 * separate from the displayed property.
 */
package com.welremex.quickbuild.plugin.report.customstats.setting;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class TablePropertyColumn<T> extends AbstractTableColumn<T> {
	private static final long serialVersionUID = 1L;

	private final String propertyExpression;
	
	/**
	 * Passes a null sort property, so the column's header offers no sorting.
	 */
	public TablePropertyColumn(String title, String propertyExpression) {
		this(title, null, propertyExpression);
	}	
	
	public TablePropertyColumn(String title, String sortProperty, String propertyExpression) {
		super(Model.of(title), sortProperty);
		this.propertyExpression = propertyExpression;
	}

	@Override
	public void populateItem(Item<ICellPopulator<T>> cellItem, String componentId,
			IModel<T> rowModel) {
		cellItem.add(new Label(componentId, createLabelModel(rowModel)));
	}
	
	/**
	 * Subclasses can override this to supply a different label model. The default resolves the
	 * property expression against the row model each time the label renders.
	 */
	protected IModel<?> createLabelModel(IModel<T> rowModel) {
		return new PropertyModel<T>(rowModel, propertyExpression);
	}

	public String getPropertyExpression() {
		return propertyExpression;
	}

}
