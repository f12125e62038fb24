package com.welremex.quickbuild.web.component.datatablesupport;

import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * An entity provider whose rows can be filtered by a text matched against some properties.
 */
@SuppressWarnings("serial")
public class FilterableEntityProvider<T extends AbstractEntity> extends EntityProvider<T> {

	private final String[] filterProperties;
	
	private String pattern;
	
	private MatchType matchType = MatchType.CONTAINING;
	
	public FilterableEntityProvider(Class<T> entityClass, SortParam initialSort, String... filterProperties) {
		super(entityClass, initialSort);
		this.filterProperties = filterProperties;
	}
	
	/**
	 * Filters the rows by the pattern from now on. A null or empty pattern removes the filter.
	 */
	public void updateFilter(String pattern, MatchType matchType) {
		this.pattern = pattern;
		this.matchType = matchType != null ? matchType : MatchType.CONTAINING;
	}
	
	@Override
	public Criterion[] getCriterions() {
		Criterion criterion;
		switch (matchType) {
			case STARTWITH:
				criterion = match(filterProperties, pattern, MatchMode.START);
				break;
			case EXCLUDING:
				criterion = match(filterProperties, pattern, MatchMode.ANYWHERE);
				if (criterion != null)
					criterion = Restrictions.not(criterion);
				break;
			default:
				criterion = match(filterProperties, pattern, MatchMode.ANYWHERE);
		}
		if (criterion != null)
			return new Criterion[]{criterion};
		else
			return new Criterion[0];
	}
	
	/**
	 * ORs a case-insensitive like over the properties, for instance name ilike %ab% or path
	 * ilike %ab% for ["name", "path"] and "ab". Returns null, meaning no restriction, for no
	 * properties or an empty pattern.
	 */
	public static Criterion match(String[] propertyNames, String pattern, MatchMode mode) {
		if (propertyNames == null || propertyNames.length == 0 || StringUtils.isEmpty(pattern))
			return null;
		Criterion criterion = null;
		for (String propertyName: propertyNames) {
			Criterion each = Restrictions.ilike(propertyName, pattern, mode);
			criterion = criterion != null ? Restrictions.or(criterion, each) : each;
		}
		return criterion;
	}
	
}
