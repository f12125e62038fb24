/*
 * Supplies sortable, paged rows of one entity type to a Wicket table by querying DataManager.
 * getSearchCriteria is the shared step: it combines the stored Hibernate criterions with an order
 * for each comma-separated sort property. iterator uses that criteria for one page of rows. size
 * goes through countModel, which builds the same criteria without orders and asks DataManager for
 * a count. Criterions can be replaced at any time with setCriterions, and the next iterator or
 * size call uses them.
 */
package com.welremex.quickbuild.web.component.datatablesupport.hibernate;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.model.AbstractEntity;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

public class HibernateDataProvider<T extends AbstractEntity> extends SortableDataProvider<T> {
	
	private static final long serialVersionUID = 1L;

	private final Class<T> entityType;
	
	/**
	 * A model rather than a direct call, so that detach can reach it along with the provider.
	 */
	private final IModel<Integer> countModel;

	/**
	 * Must stay non-null, because getSearchCriteria calls isEmpty on whatever list is here.
	 */
	private List<Criterion> criterions = Lists.newArrayList();
	
	public HibernateDataProvider(Class<T> entityType) {
		// Passing null leaves the criterion list empty.
		this(entityType, (List<Criterion>)null, null);
	}
	
	public HibernateDataProvider(Class<T> entityType, SortParam initSort) {
		this(entityType, (List<Criterion>)null, initSort);
	}
	
	public HibernateDataProvider(Class<T> entityType, List<Criterion> criterions,
			SortParam initSort) {
		this.entityType = entityType;
		this.countModel = new AbstractReadOnlyModel<Integer>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Integer getObject() {
				SearchCriteria criteria = getSearchCriteria();
                // Orders have no effect on a count, so they are cleared before counting.
                criteria.setOrders(new Order[0]);
                return DataManager.instance.count(getEntityType(), criteria);
            }
        };
        // The given list is copied into the field's own list, so later changes to the caller's
        // list do not reach this provider.
        if (criterions != null && !criterions.isEmpty())
            this.criterions.addAll(criterions);
        if (initSort != null)
            setSort(initSort);
	}

	@Override
	public Iterator<T> iterator(int first, int count) {
		SortParam sp = getSort();
		SearchCriteria criteria = getSearchCriteria();
		// For a single sort property this sets one order on that property. A comma list such as
		// "name,id" skips this block and keeps the per-property orders built by getSearchCriteria.
		if (sp != null && sp.getProperty().indexOf(',') < 0) {
			Order order;
			if (sp.isAscending())
				order = Order.asc(getCurrentSortProperty());
			else
				order = Order.desc(getCurrentSortProperty());
			criteria.setOrders(new Order[] {order});
		}
        return DataManager.instance.search(getEntityType(), criteria, first, count).iterator();
	}

	@Override
	public int size() {
		return countModel.getObject();
	}

	public String getCurrentSortProperty() {
		SortParam sp = getSort();
		if (sp != null)
			return sp.getProperty();
		// Used when no sort has been set.
		return "id";
	}
	
	@Override
	public IModel<T> model(T object) {
		return Model.of(object);
	}

	public SearchCriteria getSearchCriteria() {
		SearchCriteria criteria = new SearchCriteria();
		List<Criterion> crits = getCriterions();
		// With no criterions, the criteria is left without any restrictions.
		if (!getCriterions().isEmpty()) {
			criteria.setCriterions(Iterables.toArray(crits, Criterion.class));
		}
		
		SortParam sp = getSort();
		if (sp != null) {
			String props = sp.getProperty();
			boolean asc = sp.isAscending();
			// Example: "name, id" descending splits to ["name","id"] and gives Order.desc("name"),
			// Order.desc("id"). Every listed property uses the single ascending flag.
			String[] array = Iterables.toArray(
					Splitter.on(",").trimResults().omitEmptyStrings().split(props), 
					String.class);
			List<Order> orders = Lists.newArrayList();
			for (String each : array) {
				orders.add(asc ? Order.asc(each) : Order.desc(each));
			}
			criteria.setOrders(Iterables.toArray(orders, Order.class));
		}
		return criteria;
	}
	
	/**
	 * @return the criteria
	 */
	public List<Criterion> getCriterions() {
		return criterions;
	}

	/**
	 * @param criteria the criteria to set
	 */
	public void setCriterions(List<Criterion> criteria) {
		// Replaces the list reference instead of copying it, so the caller's list is used from now
		// on.
		this.criterions = criteria;
	}

	/**
	 * @return the entityType
	 */
	public Class<T> getEntityType() {
		return entityType;
	}

	@Override
	public void detach() {
		// Detaches the count model as well as the provider.
		if (countModel != null)
			countModel.detach();
		super.detach();
	}
	
}
