/*
 * A Wicket data table backed by HibernateDataProvider that turns a text search into Hibernate
 * criteria and shows a marker class on the sorted column. onSearchPattern builds criteria from the
 * pattern, the match type and filterProperties, and stores them in filterCriterions.
 * onFilterChanged then hands a copy to the provider, goes back to the first page and re-renders
 * the table through Ajax. match builds a case-insensitive OR over the filter properties. contains,
 * excludes and the STARTWITH case wrap that result, negate it or anchor it, and give an empty
 * array when there is nothing to filter on.
 */
package com.welremex.quickbuild.web.component.datatablesupport.hibernate;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.OddEvenItem;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class HibernateDataTable<T extends AbstractEntity> extends DataTable<T> {

	private static final long serialVersionUID = 1L;

	private List<String> filterProperties = Lists.newArrayList();
	
	private List<Criterion> filterCriterions = Lists.newArrayList();
	
	public HibernateDataTable(String id, List<IColumn<T>> columns,
			HibernateDataProvider<T> dataProvider, int rowsPerPage) {
		super(id, columns, dataProvider, rowsPerPage);
		// A markup id is needed so that target.add(this) can replace the table in an Ajax
		// response.
		setOutputMarkupId(true);
		setVersioned(false);
		// getNoRecordMessage runs inside this constructor, before a subclass's own fields are set,
		// so an override should not depend on them.
		addBottomToolbar(new NoRecordsToolbar(this, Model.of(getNoRecordMessage())));
	}
	
	protected String getNoRecordMessage() {
		return "No Record Found";
	}
	
	@Override
	protected Item<T> newRowItem(String id, int index,
			IModel<T> rowModel) {
		// Each row item alternates between odd and even markup classes.
		return new OddEvenItem<T>(id, index, rowModel);
	}

	@Override
	protected Item<IColumn<T>> newCellItem(String id, int index,
			final IModel<IColumn<T>> model) {
		Item<IColumn<T>> item = super.newCellItem(id, index, model);
		// A cell gets "ordered" when its column's sort property equals the current sort property.
		// Example: with three columns, index 0 also gets "first" and index 2 gets "last". A single
		// column gets both.
		String sortProperty = getColumns().get(index).getSortProperty();
		SortParam sort = getProvider().getSort();
		if (sort != null && Objects.equal(sortProperty, sort.getProperty())) {
			item.add(new AttributeAppender("class", Model.of("ordered"), " "));
		}
		if (index == 0)
			item.add(new AttributeAppender("class", Model.of("first"), " "));
		if (index == getColumns().size() - 1)
			item.add(new AttributeAppender("class", Model.of("last"), " "));
		return item;
	}
	
	public void onFilterChanged(AjaxRequestTarget target) {
		getProvider().setCriterions(getCriterions());
		// The filtered result can have fewer pages, so the view returns to page 0.
		setCurrentPage(0);
		target.add(this);
	}

	public void onSearchPattern(AjaxRequestTarget target, String pattern, MatchType matchType) {
		// The new criteria replace the previous filter instead of being added to it.
		filterCriterions = Lists.newArrayList(getFilterCriterions(pattern, matchType));
		onFilterChanged(target);
	}

	protected List<Criterion> getCriterions() {
		// A copy, so the list handed to the provider is separate from filterCriterions.
		return Lists.newArrayList(filterCriterions);
	}
	
	public HibernateDataProvider<T> getProvider() {
		// The cast holds because the constructor only accepts a HibernateDataProvider.
		return (HibernateDataProvider<T>) super.getDataProvider();
	}

	/**
	 * Example: properties ["name","description"], pattern "abc", ANYWHERE gives
	 * or(ilike(name,"%abc%"), ilike(description,"%abc%")). It returns null when there are no
	 * properties or the pattern is null or empty.
	 */
	public static Criterion match(List<String> propertyNames,
			String pattern, MatchMode mode) {
		if (propertyNames == null || propertyNames.isEmpty())
			return null;

		if (Strings.isNullOrEmpty(pattern))
			return null;

		Criterion criterion = null;

		for (String each : propertyNames) {
			if (criterion == null) {
				criterion = Restrictions.ilike(each, pattern, mode);
			} else {
				criterion = Restrictions.or(criterion,
						Restrictions.ilike(each, pattern, mode));
			}
		}

		return criterion;
	}

	Criterion[] contains(String pattern) {
		Criterion criterion = match(getFilterProperties(), pattern, MatchMode.ANYWHERE);
		// A null result becomes an empty array, which adds no restriction.
		if (criterion != null) {
			return new Criterion[] { criterion };
		} else {
			return new Criterion[0];
		}
	}

	Criterion[] excludes(String pattern) {
		Criterion criterion = match(getFilterProperties(), pattern, MatchMode.ANYWHERE);
		if (criterion != null) {
			// Matches rows where none of the filter properties contain the pattern.
			criterion = Restrictions.not(criterion);
			return new Criterion[]{criterion};
		} else {
			return new Criterion[0];
		}
	}

	public Criterion[] getFilterCriterions(String pattern, MatchType matchType) {
		// A null matchType throws a NullPointerException here, because switch dereferences the
		// enum.
		switch (matchType) {
			case CONTAINING:
				return contains(pattern);
			case EXCLUDING:
				return excludes(pattern);
			case STARTWITH:
				// The pattern must match at the start of any one of the filter properties.
				Criterion criterion = match(getFilterProperties(), pattern, MatchMode.START);
				if (criterion != null) {
					return new Criterion[] { criterion };
				} else {
					return new Criterion[0];
				}
			default:
				return new Criterion[0];
		}
	}

	/**
	 * @return the filterProperties
	 */
	public List<String> getFilterProperties() {
		// Returns the live list, so adding names to it changes which properties later searches
		// use.
		return filterProperties;
	}

	/**
	 * @param filterProperties the filterProperties to set
	 */
	public void setFilterProperties(List<String> filterProperties) {
		this.filterProperties = filterProperties;
	}

	/**
	 * @return the filterCriterions
	 */
	public List<Criterion> getFilterCriterions() {
		return filterCriterions;
	}

	/**
	 * @param filterCriterions the filterCriterions to set
	 */
	public void setFilterCriterions(List<Criterion> filterCriterions) {
		this.filterCriterions = filterCriterions;
	}
	
}
