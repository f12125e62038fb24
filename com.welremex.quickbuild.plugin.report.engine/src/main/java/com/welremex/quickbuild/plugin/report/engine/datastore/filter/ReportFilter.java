/*
 * Holds the three kinds of filter applied to a report: per-column simple criteria, one contains
 * filter and one composite advanced filter. The mutators keep them from overlapping. Adding a
 * simple criterion replaces any existing one on the same column, and setting an advanced filter
 * drops simple criteria and contains-filter columns that it covers. A contains filter with an
 * empty pattern or an advanced filter with no entries counts as absent. Absent filters are left
 * out of getAllColumnNames and getAllFilters.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReportFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Through addSimpleFilter this list holds at most one criterion per column, ignoring case.
     * setFilters and setSimpleFilters put entries in without that check.
     */
    private List<SearchCriterion> simpleFilters = Lists.newArrayList();
    private ContainsFilter containsFilter;
    private CompositeFilter advancedFilter;

    public ReportFilter() {
    }

    /**
     * A null argument gives an empty filter. The contains and advanced filters are rebuilt through
     * their copy constructors. The simple criteria list is new, but it holds the same criterion
     * objects. The simple criteria are added last, so the pruning done by setAdvancedFilter does
     * not touch them.
     */
    public ReportFilter(ReportFilter other) {
        if (other != null) {
            if (other.containsFilter != null)
                setContainsFilter(new ContainsFilter(other.containsFilter));
            if (other.advancedFilter != null)
                setAdvancedFilter(new CompositeFilter(other.advancedFilter));
            simpleFilters.addAll(other.simpleFilters);
        }
    }

    public boolean contains(String columnName) {
        Set<String> set = getAllColumnNames();
        return ReportHelper.ignoreCaseContains(set, columnName);
    }

    public void remove(String columnName) {
        removeSimpleFilter(columnName);
        if (hasContainsFilter())
            containsFilter.remove(columnName);
        if (hasAdvancedFilter())
            advancedFilter.remove(columnName);
    }

    public void removeSimpleFilter(String columnName) {
        // Removing through the iterator allows deletion during the loop. Every criterion whose
        // column matches, ignoring case, is dropped.
        Iterator<SearchCriterion> it = simpleFilters.iterator();
        while (it.hasNext()) {
            SearchCriterion each = it.next();
            if (each.getColumnName().equalsIgnoreCase(columnName))
                it.remove();
        }
    }

    public boolean hasContainsFilter() {
        return containsFilter != null && !Strings.isNullOrEmpty(containsFilter.getPattern());
    }

    public boolean hasAdvancedFilter() {
        return advancedFilter != null && advancedFilter.size() > 0;
    }

    public void clear() {
        // A new list is assigned rather than clearing the old one, so a list given to
        // setSimpleFilters or returned earlier by getSimpleFilters keeps its entries.
        this.simpleFilters = Lists.newArrayList();
        setContainsFilter(null);
        setAdvancedFilter(null);
    }

    public void addSimpleFilter(SearchCriterion crit) {
        if (crit == null)
            return;
        // For example, adding status=FAILED after STATUS=OK leaves only the new criterion, at the
        // end of the list.
        removeSimpleFilter(crit.getColumnName());
        simpleFilters.add(crit);
    }

    public Set<String> getAllColumnNames() {
        // The set is case-sensitive, so "Status" and "status" from different filter kinds are both
        // kept. Simple criterion columns come first, in list order.
        Set<String> set = Sets.newLinkedHashSet();
        set.addAll(getSimpleColumnNames());
        if (hasContainsFilter())
            set.addAll(Sets.newHashSet(containsFilter.getColumns()));
        if (hasAdvancedFilter())
            set.addAll(Sets.newHashSet(advancedFilter.getColumns()));
        return set;
    }

    public Set<String> getSimpleColumnNames() {
        Set<String> names = Sets.newLinkedHashSet();
        for (SearchCriterion each : simpleFilters)
            names.add(each.getColumnName());
        return names;
    }

    public List<Filter> getAllFilters() {
        // The order is fixed: advanced filter first, then the simple criteria in list order, then
        // the contains filter.
        List<Filter> result = Lists.newArrayList();
        if (hasAdvancedFilter())
            result.add(advancedFilter);
        result.addAll(simpleFilters);
        if (hasContainsFilter())
            result.add(containsFilter);
        return result;
    }

    public List<SearchCriterion> getSimpleFilters() {
        // The live list is returned, so changes made by the caller change this filter.
        return simpleFilters;
    }

    public void setSimpleFilters(List<SearchCriterion> simpleFilters) {
        this.simpleFilters = simpleFilters;
    }

    public ContainsFilter getContainsFilter() {
        return containsFilter;
    }

    public void setContainsFilter(ContainsFilter containsFilter) {
        this.containsFilter = containsFilter;
    }

    public CompositeFilter getAdvancedFilter() {
        return advancedFilter;
    }

    public void setAdvancedFilter(CompositeFilter advancedFilter) {
        this.advancedFilter = advancedFilter;
        if (advancedFilter != null) {
            // For example, an advanced filter on "status" removes a simple status criterion and
            // drops "status" from an active contains filter.
            for (String each : advancedFilter.getColumns()) {
                removeSimpleFilter(each);
                if (hasContainsFilter())
                    containsFilter.remove(each);
            }
        }
    }

    public void setFilters(List<Filter> filters) {
        // Simple criteria are appended without replacing any for the same column. A later contains
        // or composite filter in the list overrides an earlier one and is assigned directly,
        // without the pruning that setAdvancedFilter does. Other filter types are ignored.
        for (Filter each : filters) {
            if (each instanceof SearchCriterion) {
                simpleFilters.add((SearchCriterion) each);
            } else if (each instanceof ContainsFilter) {
                containsFilter = (ContainsFilter) each;
            } else if (each instanceof CompositeFilter) {
                advancedFilter = (CompositeFilter) each;
            }
        }
    }

    public void addReportFilter(ReportFilter filter) {
        if (filter == null)
            return;

        // Incoming criteria replace existing ones column by column. The contains filter is set
        // before the advanced filter, so the advanced filter's columns are pruned from the
        // incoming contains filter too. The merged filter objects are shared with the argument,
        // not copied.
        for (SearchCriterion each : filter.getSimpleFilters())
            addSimpleFilter(each);

        if (filter.getContainsFilter() != null)
            setContainsFilter(filter.getContainsFilter());
        if (filter.getAdvancedFilter() != null)
            setAdvancedFilter(filter.getAdvancedFilter());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ReportFilter))
            return false;

        ReportFilter rhs = (ReportFilter) other;
        return Objects.equal(simpleFilters, rhs.simpleFilters)
                && Objects.equal(containsFilter, rhs.containsFilter)
                && Objects.equal(advancedFilter, rhs.advancedFilter);
    }

    /**
     * hashCode delegates here. It hashes the same three fields that equals compares, so equal
     * filters give equal hashes.
     */
    public int hashcode() {
        return Objects.hashCode(simpleFilters, containsFilter, advancedFilter);
    }

    @Override
    public int hashCode() {
        return hashcode();
    }
}
