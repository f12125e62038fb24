package com.welremex.quickbuild.web.component.datatablesupport;

import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.model.AbstractEntity;

import java.util.Iterator;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/**
 * Provides the ids of the entities of a class matching the criterions of getCriterions, in the
 * order of the current sort, so each row loads its entity by id only when it is rendered.
 */
@SuppressWarnings("serial")
public class EntityProvider<T extends AbstractEntity> extends SortableDataProvider<Long> {

	private final Class<T> entityClass;
	
	public EntityProvider(Class<T> entityClass, SortParam initialSort) {
		this.entityClass = entityClass;
		if (initialSort != null)
			setSort(initialSort);
	}

	public Class<T> getEntityClass() {
		return entityClass;
	}
	
	/**
	 * Criterions rows must match; none by default. Called on every query.
	 */
	protected Criterion[] getCriterions() {
		return new Criterion[0];
	}
	
	private Criterion[] getCriterionsOrEmpty() {
		Criterion[] criterions = getCriterions();
		return criterions != null ? criterions : new Criterion[0];
	}
	
	@Override
	public Iterator<? extends Long> iterator(int first, int count) {
		Order[] orders;
		SortParam sort = getSort();
		if (sort != null) {
			// Ordered by id in addition, so rows with equal sort values keep a stable order
			// across pages.
			Order order = sort.isAscending() ? Order.asc(sort.getProperty()) : Order.desc(sort.getProperty());
			if (sort.getProperty().equals("id"))
				orders = new Order[]{order};
			else
				orders = new Order[]{order, Order.asc("id")};
		} else {
			orders = new Order[]{Order.asc("id")};
		}
		SearchCriteria criteria = new SearchCriteria(getCriterionsOrEmpty(), orders);
		return DataManager.instance.searchIds(entityClass, criteria, first, count).iterator();
	}

	@Override
	public int size() {
		return DataManager.instance.count(entityClass, new SearchCriteria(getCriterionsOrEmpty(), new Order[0]));
	}

	@Override
	public IModel<Long> model(Long id) {
		return Model.of(id);
	}
	
}
