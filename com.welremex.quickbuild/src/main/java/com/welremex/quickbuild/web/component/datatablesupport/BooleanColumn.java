package com.welremex.quickbuild.web.component.datatablesupport;

import com.welremex.quickbuild.model.AbstractEntity;

/**
 * Entity column of a boolean property, shown as Yes or No under the given title.
 */
@SuppressWarnings("serial")
public class BooleanColumn extends EntityColumn {

	public BooleanColumn(Class<? extends AbstractEntity> entityClass, String propertyName, boolean sortable, 
			String title) {
		super(entityClass, propertyName, sortable, title);
	}

	@Override
	protected String format(Object value) {
		if (value == null)
			return "";
		else
			return Boolean.TRUE.equals(value) ? "Yes" : "No";
	}
	
}
