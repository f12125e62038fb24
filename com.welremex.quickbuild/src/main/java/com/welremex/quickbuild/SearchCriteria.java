/*
 * Wraps Hibernate Criterion and Order arrays that describe a query. The Builder gathers non-null
 * criteria and orders, can merge another SearchCriteria and can OR a group into one criterion;
 * build then turns the lists into arrays.
 */
package com.welremex.quickbuild;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class SearchCriteria implements Serializable {

	/**
	 * Starts as an empty array, but constructors and setters may store null, so readers check for
	 * null.
	 */
	private Criterion[] criterions = new Criterion[0];
	
	private Order[] orders = new Order[0];
	
	public SearchCriteria() {
	}
	
	public static class Builder {
		
		private List<Criterion> criterions = Lists.newArrayList();
		
		private List<Order> orders = Lists.newArrayList();
		
		/**
		 * A null argument or null arrays are skipped, and each element goes through add, which
		 * drops nulls.
		 */
		public Builder add(SearchCriteria other) {
			if (other == null)
				return this;
			
			if (other.criterions != null)
				for (Criterion each : other.criterions)
					add(each);
			
			if (other.orders != null)
				for (Order each : other.orders)
					add(each);
			
			return this;
		}
		
		public Builder add(Criterion criterion) {
			if (criterion != null)
				criterions.add(criterion);
			
			return this;
		}
		
		/**
		 * Folds the non-null arguments from the left. For or(a, null, b, c), pre becomes a, then
		 * or(a,b), then or(or(a,b),c). With a single non-null argument, that criterion is added
		 * alone; if all are null, add(null) ignores it.
		 */
		public Builder or(Criterion... criterions) {
			if (criterions != null && criterions.length != 0) {
				LogicalExpression or = null;
				Criterion pre = null;
				for (Criterion each: criterions) {
					if (each != null)
						if (pre == null) {
							pre = each;
						} else {
							or = Restrictions.or(pre, each);
							pre = or;
						}
				}
				if (or == null)
					add(pre);
				else
					add(or);
			}
			
			return this;
		}
		
		public Builder add(Order order) {
			if (order != null)
				orders.add(order);
			return this;
		}
		
		/**
		 * The lists are copied into new arrays, so later adds to this builder do not change a
		 * SearchCriteria already built.
		 */
		public SearchCriteria build() {
			return new SearchCriteria(
					Iterables.toArray(criterions, Criterion.class), 
					Iterables.toArray(orders, Order.class));
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static SearchCriteria of(Criterion[] criterions, Order[] orders) {
		return new SearchCriteria(criterions, orders);
	}
	
	public static SearchCriteria of(Criterion... criterions) {
		return new SearchCriteria(criterions, new Order[0]);
	}

	/**
	 * Stores the given arrays as they are, without copying, so changes made through the caller's
	 * arrays show up here.
	 */
	public SearchCriteria(Criterion[] criterions, Order... orders) {
		this.criterions = criterions;
		this.orders = orders;
	}
	
	public SearchCriteria(Criterion[] criterions) {
		this(criterions, new Order[0]);
	}
	
	public Criterion[] getCriterions() {
		return criterions;
	}

	public void setCriterions(Criterion[] criterions) {
		this.criterions = criterions;
	}

	public Order[] getOrders() {
		return orders;
	}

	public void setOrders(Order[] orders) {
		this.orders = orders;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (criterions != null) {
			for (Criterion each: criterions) {
				// Every entry, the last included, is followed by ", ".
				sb.append(each.toString()).append(", ");
			}
		}
		if (orders != null) {
			for (Order each: orders) {
				sb.append(each.toString()).append(", ");
			}
		}
		return sb.toString();
	}
}
