package com.welremex.quickbuild.web.component.datatablesupport;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * Sortable provider of rows held in memory. Subclasses give the rows through iterator and size;
 * each row is modelled by a model simply holding it, unless model is overridden.
 */
@SuppressWarnings("serial")
public abstract class DataProvider<T> extends SortableDataProvider<T> {

	@Override
	public IModel<T> model(final T object) {
		return new AbstractReadOnlyModel<T>() {

			@Override
			public T getObject() {
				return object;
			}
			
		};
	}

}
