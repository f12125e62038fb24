/*
 * Holds an optional CSS class for a table column. setCssClass returns the column itself, so the
 * settings page can chain it onto a column constructor while it builds its column list.
 */
package com.welremex.quickbuild.plugin.report.customstats.setting;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public abstract class AbstractTableColumn<T> extends AbstractColumn<T> {
	private static final long serialVersionUID = 1L;
	private String cssClass;
	
	public AbstractTableColumn(IModel<String> displayModel) {
		super(displayModel);
	}

	public AbstractTableColumn(IModel<String> displayModel, String sortProperty) {
		super(displayModel, sortProperty);
	}

	public String getCssClass() {
		return cssClass;
	}
	
	public AbstractTableColumn<T> setCssClass(String cssClass) {
		this.cssClass = cssClass;
		return this;
	}
}
