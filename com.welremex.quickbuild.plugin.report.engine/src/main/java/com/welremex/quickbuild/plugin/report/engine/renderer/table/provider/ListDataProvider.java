/*
 * Pages an in-memory list. Each iterator call copies the model's list, sorts the copy by the
 * current sort property and returns the slice asked for, so the model's own list is not reordered.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.provider;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.lang.PropertyResolver;

/**
 * A sortable provider over a list model: rows are sorted by the bean property of the current sort
 * (values compared when comparable, else by their text; nulls first).
 */
public class ListDataProvider<T extends Serializable> extends SortableDataProvider<T> {

	private static final long serialVersionUID = 1L;

	private final IModel<List<T>> listModel;

	public ListDataProvider(IModel<List<T>> listModel) {
		this.listModel = listModel;
	}

	public Iterator<? extends T> iterator(int first, int count) {
		List<T> list = Lists.newArrayList(getList());
		final SortParam sort = getSort();
		if (sort != null && sort.getProperty() != null) {
			Collections.sort(list, new Comparator<T>() {

				@SuppressWarnings({ "unchecked", "rawtypes" })
				public int compare(T o1, T o2) {
					// The property is resolved on both rows at every comparison.
					Object v1 = PropertyResolver.getValue(sort.getProperty(), o1);
					Object v2 = PropertyResolver.getValue(sort.getProperty(), o2);
					int result;
					// Null sorts before any value and two nulls are equal; because descending
					// negates the result, nulls come last in a descending sort.
					if (v1 == null || v2 == null)
						result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
					else if (v1 instanceof Comparable)
						result = ((Comparable) v1).compareTo(v2);
					else
						result = v1.toString().compareTo(v2.toString());
					return sort.isAscending() ? result : -result;
				}
				
			});
		}
		// Both bounds are clamped: with 25 rows, first 20 and count 10 give rows 20 to 24, and
		// first 30 gives an empty slice.
		int to = Math.min(first + count, list.size());
		return list.subList(Math.min(first, to), to).iterator();
	}

	public int size() {
		return getList().size();
	}

	public IModel<T> model(T object) {
		return Model.of(object);
	}

	protected List<T> getList() {
		List<T> list = listModel.getObject();
		// A null list is read as empty, so size is 0 and no rows are returned.
		return list == null ? Collections.<T>emptyList() : list;
	}

	@Override
	public void detach() {
		listModel.detach();
	}

}
