/*
 * Describes a category's data query, read from a "data-source" XML element, and turns it into an
 * SqlBuilder. The builder gets selected columns, tables, filters, grouping, ordering and a row
 * limit. select, excludes, from, orderBy, asc and groupBy hold comma-separated lists parsed with
 * CSVParser. The optional context map is passed to each filter definition when the query is built.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.FilterDef;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Defines report data query definition under corresponding report category.
 *
 */
public class ReportDataSource extends AbstractCategoryItem {
	
	private static final long serialVersionUID = 1L;

	@Alias
	private String select;

	@Alias
	private String excludes;

	/**
	 * Specifies the table to query data on. If multiple tables are joined
	 * together, comma is used to separate the table names; the first one is
	 * the main table.
	 */
	@Alias
	private String from;

	@Alias
	private String orderBy;

	@Alias
	private String asc;

	@Alias
	private String groupBy;

	@Alias
	private int maxRows = 0;

	/**
	 * Filled from "filter" child elements or addFilter; converted into fresh Filter objects on
	 * every toQuery call.
	 */
	private List<FilterDef> filters = Lists.newArrayList();

	public ReportDataSource(ReportCategory category) {
		super(category);
	}

	public ReportDataSource(ReportCategory category, String table) {
		super(category);
		from = table;
	}

	/**
	 * A null source changes nothing. The filter list is new, but it holds the same FilterDef
	 * objects, and the category is not copied.
	 */
	public void deepCopy(ReportDataSource other) {
		if (other == null) {
			return;
		}

		this.select = other.select;
		this.excludes = other.excludes;
		this.from = other.from;
		this.filters = Lists.newArrayList(other.filters);
		this.orderBy = other.orderBy;
		this.asc = other.asc;
		this.groupBy = other.groupBy;
		this.maxRows = other.maxRows;
	}

	/**
	 * The first name in from, or null when the parsed list is empty.
	 */
	public String getMainTable() {
		String[] names = new CSVParser().parse(from);
		if (names.length > 0) {
			return names[0];
		}

		return null;
	}

	public List<Filter> getDbFilters() {
		return getDbFilters(null);
	}

	/**
	 * The context may be null, as getDbFilters() and toQuery() pass; each definition receives it
	 * unchanged.
	 */
	public List<Filter> getDbFilters(Map<String, Object> context) {
		List<Filter> list = Lists.newArrayList();
		for (FilterDef each : filters) {
			list.add(each.toFilter(context));
		}
		return list;
	}

	public SqlBuilder toQuery(Map<String, Object> context) {
		SqlBuilder query = SqlBuilder.query();
		CSVParser parser = new CSVParser();
		String[] tables = parser.parse(from);

		// if only one table is involved, with no select statement or '*' as
		// select statement and no excludes, use generic select statement
		List<String> columnNames = Lists.newArrayList();
		// A single table with no real column list and no excludes uses a plain select "*" and
		// leaves columnNames empty.
		if (tables.length == 1
				&& (Strings.isNullOrEmpty(select) || "*"
						.equalsIgnoreCase(select))
				&& Strings.isNullOrEmpty(excludes)) {
			query.select("*");
		} else {

			// An explicit select list is taken exactly as written.
			if (!Strings.isNullOrEmpty(select) && !"*".equals(select)) {
				String[] attributes = parser.parse(select);
				columnNames = Lists.newArrayList(attributes);
			} else {
				// Otherwise every metadata column is listed. With joined tables names are
				// qualified, e.g. from "build,step" yields "build.id", "step.id".
				for (String each : tables) {
					ReportMetaData meta = category.getMeta(each);
					for (String column : meta.getColumnNames()) {
						if (tables.length > 1) {
							columnNames.add(each + "." + column);
						} else {
							columnNames.add(column);
						}
					}
				}
			}

			// Each exclude removes only an exactly equal entry, so with joined tables it must be
			// written qualified.
			if (!Strings.isNullOrEmpty(excludes)) {
				String[] tokens = parser.parse(excludes);
				for (String each : tokens) {
					columnNames.remove(each);
				}
			}
		}

		// In the "*" case this passes an empty array.
		query.select(Iterables.toArray(columnNames, String.class));
		query.from(tables);
		query.where(getDbFilters(context));

		if (!Strings.isNullOrEmpty(groupBy)) {
			query.groupby(parser.parse(groupBy));
		}

		if (!Strings.isNullOrEmpty(orderBy)) {
			String[] columns = parser.parse(orderBy);
			String[] ascs = parser.parse(asc);
			List<Order> orders = Lists.newArrayList();
			// Each column takes the asc entry at its index when present, otherwise the last entry,
			// and defaults to ascending when asc is empty. Example: orderBy "a,b,c" with asc
			// "false" gives all three descending. Boolean.valueOf treats anything but "true"
			// (ignoring case) as false.
			for (int i = 0; i < columns.length; i++) {
				boolean ascending;
				if (ascs.length == 0) {
					ascending = true;
				} else if (i + 1 < ascs.length) {
					ascending = Boolean.valueOf(ascs[i]);
				} else {
					ascending = Boolean.valueOf(ascs[ascs.length - 1]);
				}
				orders.add(new Order(columns[i], ascending));
			}

			query.orderby(Iterables.toArray(orders, Order.class));
		}

		// maxRows is passed as is, including its default of 0.
		query.limit(maxRows);
		return query;
	}

	public SqlBuilder toQuery() {
		return toQuery(null);
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		// Filters parsed here are appended, so reading XML into the same object twice duplicates
		// them. SimpleFilterDef is the default when an element names no type.
		List<Element> nodes = node.elements("filter");
		for (Element each : nodes) {
			FilterDef filter = TypedObjects.createTypedObject(each,
					FilterDef.class, new SimpleFilterDef());
			filter.fromXML(each);
			addFilter(filter);
		}
	}

	public void addFilter(FilterDef filter) {
		filters.add(filter);
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public String getElementName() {
		return "data-source";
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	public List<FilterDef> getFilters() {
		return filters;
	}

	/**
	 * Replaces the list reference itself; later addFilter calls modify the list passed in.
	 */
	public void setSimpleFilters(List<FilterDef> filters) {
		this.filters = filters;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getAsc() {
		return asc;
	}

	public void setAsc(String asc) {
		this.asc = asc;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

}
