/*
 * Serves the items of a list held in a Wicket model to repeaters page by page and wraps each item
 * in a plain model. The list is read again from the model on every call, and a null model acts as
 * an empty list.
 */
package com.welremex.quickbuild.plugin.alert.engine.web.components;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.util.WildcardListModel;

public class ListDataProvider<T extends Serializable> extends SortableDataProvider<T> {

	private static final long serialVersionUID = 1L;

	private final IModel<List<T>> listModel;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ListDataProvider(List<T> list) {
		this.listModel = (IModel) new WildcardListModel<T>(list);
	}
	
	public ListDataProvider(IModel<List<T>> model) {
		listModel = model;
	}
	
	@Override
	public Iterator<T> iterator(int first, int count) {
		List<T> list = getList();
		if (list.isEmpty())
			return list.iterator();
		// Copies the requested slice so the returned iterator does not change with the backing
		// list. subList needs first + count to stay within the size; for example, first 10 and
		// count 5 cover indices 10 to 14.
		return ImmutableList.copyOf(list.subList(first, first + count)).iterator();
	}

	@Override
	public IModel<T> model(T object) {
		return Model.of(object);
	}

	@Override
	public int size() {
		return getList().size();
	}

	protected List<T> getList() {
		return listModel == null? ImmutableList.<T>of(): listModel.getObject();
	}
	
	@Override
	public void detach() {
		if (listModel != null)
			listModel.detach();
	}
}
