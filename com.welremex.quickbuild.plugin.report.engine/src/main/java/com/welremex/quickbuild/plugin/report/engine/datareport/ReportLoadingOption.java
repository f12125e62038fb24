/*
 * Holds the settings a report reader applies while loading rows: the starting xpath, a row filter,
 * a sort column and direction, a row limit, statistics loading and stopping at the first match.
 * The settings live as attributes on an element owned by an enclosing object. The no-argument
 * toXML and getElementName both throw, so a subclass such as ReportDataSource has to supply the
 * element. equals and hashCode cover the same seven fields.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Options controlling how report rows are loaded: root xpath, row filter, sorting,
 * maximum row count, statistics loading and early return on the first match.
 */
public class ReportLoadingOption extends AbstractTypedXMLObject {
	

    private static final long serialVersionUID = 1L;

    private String rootXPath;

    private String filterExpression;

    private String orderBy;
    
    /**
     * Sort direction, descending by default. It only matters when orderBy is set.
     */
    private boolean asc = false;

    /**
     * Zero or below, including the default -1, means no limit (see hasMaxRows).
     */
    private int maxRows = -1;
    
    private boolean loadStats;
    
    /**
     * Only honoured together with a filter: the reader stops after the first row the filter
     * accepts.
     */
    private boolean returnIfFound;
    
    public ReportLoadingOption() {
        
    }
    
    /**
     * Copies every field. The string fields share references to immutable values.
     */
    public ReportLoadingOption(final ReportLoadingOption rhs) {
        this.rootXPath = rhs.rootXPath;
        this.filterExpression = rhs.filterExpression;
        this.orderBy = rhs.orderBy;
        this.asc = rhs.asc;
        this.maxRows = rhs.maxRows;
        this.loadStats = rhs.loadStats;
        this.returnIfFound = rhs.returnIfFound;
    }
    
    @Override
    public void fromXML(final Element element) throws ReportException {
        // Each read hands XMLHelper the attribute name and the field's current value. For a new
        // instance those are the defaults declared above, such as -1 rows and descending order.
        rootXPath = XMLHelper.getString(element, "root", rootXPath);
        filterExpression = XMLHelper.getString(element, "filter", filterExpression);
        orderBy = XMLHelper.getString(element, "orderBy", orderBy);
        maxRows = XMLHelper.getInt(element, "maxRows", maxRows);
        asc = XMLHelper.getBoolean(element, "asc", asc);
        loadStats = XMLHelper.getBoolean(element, "loadStats", loadStats);
        returnIfFound = XMLHelper.getBoolean(element, "returnIfFound", returnIfFound);
    }

    public Element toXML(final Element element) throws ReportException {
        // Root and filter are always written. The remaining attributes are written only when they
        // change how rows are loaded.
        element.addAttribute("root", rootXPath);
        element.addAttribute("filter", filterExpression);
        if (hasMaxRows()) {
            element.addAttribute("maxRows", String.valueOf(maxRows));
        }
        // Written only when true and a filter exists, since readRows ignores the flag when there
        // is no filter.
        if (hasFilter() && returnIfFound) {
            element.addAttribute("returnIfFound", String.valueOf(returnIfFound));
        }
        element.addAttribute("loadStats", String.valueOf(loadStats));
        // asc has no meaning without a sort column, so the two are written together or not at all.
        if (hasSortProperty()) {
            element.addAttribute("orderBy", orderBy);
            element.addAttribute("asc", String.valueOf(asc));
        }
        return element;
    }

    @Override
    public Element toXML() throws ReportException {
        // Options have no element of their own. Callers use toXML(Element) with the parent's
        // element instead.
        throw new UnsupportedOperationException("toXML() is not supported.");
    }

    
    public boolean hasFilter() {
        return !StringUtils.isEmpty(filterExpression);
    }

    public boolean hasSortProperty() {
        return !StringUtils.isEmpty(orderBy);
    }

    public boolean hasRootXPath() {
        return !StringUtils.isEmpty(rootXPath);
    }

    public boolean hasMaxRows() {
        // Example: maxRows 10 gives true, while the default -1 or 0 gives false.
        if (maxRows > 0) {
            return true;
        }
        return false;
    }

    public String getRootXPath() {
        return rootXPath;
    }

    public void setRootXPath(String rootXPath) {
        this.rootXPath = rootXPath;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
    
    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public boolean isReturnIfFound() {
        return returnIfFound;
    }

    public void setReturnIfFound(boolean returnIfFound) {
        this.returnIfFound = returnIfFound;
    }

    public boolean isLoadStats() {
        return loadStats;
    }

    public void setLoadStats(boolean loadStats) {
        this.loadStats = loadStats;
    }
    
    /**
     * Returns a constant type identifier. Subclasses that do not override it report the same
     * value.
     */
    public String getType() {
        return "DEFAULT";
    }

    @Override
    public String getElementName() {
        throw new UnsupportedOperationException("Loading options should invoked from parent element");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. The fields hashed
        // here are the same seven that equals compares, which keeps the two consistent.
        result = prime * result + (asc ? 1231 : 1237);
        result = prime * result + ((filterExpression == null) ? 0 : filterExpression.hashCode());
        result = prime * result + (loadStats ? 1231 : 1237);
        result = prime * result + maxRows;
        result = prime * result + ((orderBy == null) ? 0 : orderBy.hashCode());
        result = prime * result + (returnIfFound ? 1231 : 1237);
        result = prime * result + ((rootXPath == null) ? 0 : rootXPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a ReportDataSource never equals a plain ReportLoadingOption that
        // has the same settings.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReportLoadingOption other = (ReportLoadingOption) obj;
        if (asc != other.asc) {
            return false;
        }
        if (filterExpression == null) {
            if (other.filterExpression != null) {
                return false;
            }
        } else if (!filterExpression.equals(other.filterExpression)) {
            return false;
        }
        if (loadStats != other.loadStats) {
            return false;
        }
        if (maxRows != other.maxRows) {
            return false;
        }
        if (orderBy == null) {
            if (other.orderBy != null) {
                return false;
            }
        } else if (!orderBy.equals(other.orderBy)) {
            return false;
        }
        if (returnIfFound != other.returnIfFound) {
            return false;
        }
        if (rootXPath == null) {
            if (other.rootXPath != null) {
                return false;
            }
        } else if (!rootXPath.equals(other.rootXPath)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // rootXPath and loadStats are left out of the text. Example: filter "x > 1", orderBy
        // "date", asc false and maxRows 5 give "Filter: x > 1, OrderBy: date, Asc: false, Max
        // Rows: 5".
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(filterExpression)) {
            sb.append(new StringBuilder("Filter: ").append(filterExpression).toString());
        } else {
            sb.append("Filter: NO");
        }
        if (!StringUtils.isEmpty(orderBy)) {
            sb.append(new StringBuilder(", OrderBy: ").append(orderBy).toString());
            sb.append(new StringBuilder(", Asc: ").append(asc).toString());
        }
        if (maxRows > 0) {
            sb.append(new StringBuilder(", Max Rows: ").append(maxRows).toString());
        }
        if (returnIfFound) {
            sb.append(new StringBuilder(", ReturnIfFound: ").append(returnIfFound).toString());
        }
        return sb.toString();
    }
    
}
