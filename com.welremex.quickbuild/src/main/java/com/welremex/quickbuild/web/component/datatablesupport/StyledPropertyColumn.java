/*
 * A Wicket property column whose CSS class is a field set after construction; getCssClass returns
 * it, so cells get no class until setCssClass is called.
 */
package com.welremex.quickbuild.web.component.datatablesupport;

import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StyledPropertyColumn<T> extends PropertyColumn<T> {

	private static final long serialVersionUID = 1L;

	private String cssClass;
	
	public StyledPropertyColumn(IModel<String> displayModel, String sortProperty, String propertyExpression) {
		super(displayModel, sortProperty, propertyExpression);
	}

	public StyledPropertyColumn(IModel<String> displayModel, String propertyExpression) {
		super(displayModel, propertyExpression);
	}

	public StyledPropertyColumn(String title, String propertyExpression) {
		this(Model.of(title), propertyExpression);
	}
	
	@Override
	public String getCssClass() {
		return cssClass;
	}
	
	/**
	 * Returns this column, so the class can be set in the same expression that builds the column.
	 */
	public StyledPropertyColumn<T> setCssClass(String cssClass) {
		this.cssClass = cssClass;
		return this;
	}

}
