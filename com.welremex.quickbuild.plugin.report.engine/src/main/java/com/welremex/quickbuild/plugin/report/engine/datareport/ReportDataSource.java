/*
 * Names a report to load and carries the row-loading options it inherits from ReportLoadingOption.
 * It round-trips to a "data-source" XML element: the name goes in the "name" attribute, and the
 * parent reads or writes the option attributes on that same element. Equality and hashing cover
 * the name plus every inherited option, while isSameReport compares names alone.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.internal.util.compare.EqualsHelper;

public class ReportDataSource extends ReportLoadingOption {

    private static final long serialVersionUID = 1L;

    private String reportName;

    public ReportDataSource() {

    }

    public ReportDataSource(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Copy constructor: the parent copies all seven loading options, then the name is copied, so
     * the new instance equals rhs.
     */
    public ReportDataSource(ReportDataSource rhs) {
        super(rhs);
        this.reportName = rhs.reportName;
    }

    /**
     * Ignores the loading options, so two sources with the same name but different filters or
     * limits count as the same report. A null argument gives false.
     */
    public boolean isSameReport(final ReportDataSource other) {
        if (other == null) {
            return false;
        }
        return EqualsHelper.equals(getReportName(), other.getReportName());
    }

    @Override
    public void fromXML(final Element element) throws ReportException {
        super.fromXML(element);
        reportName = XMLHelper.getString(element, "name");
    }

    @Override
    public Element toXML() throws ReportException {
        // The element is created here because the parent's no-argument toXML throws. The parent
        // adds the option attributes and returns this same element.
        Element element = DocumentHelper.createElement("data-source");
        element.addAttribute("name", reportName);
        return super.toXML(element);
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String resourceName) {
        this.reportName = resourceName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((reportName == null) ? 0 : reportName.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent's equals already rejects null and a different class, and compares all options
        // before the name is checked.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReportDataSource other = (ReportDataSource) obj;
        if (reportName == null) {
            if (other.reportName != null) {
                return false;
            }
        } else if (!reportName.equals(other.reportName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: name "builds" with no filter, no sort and no limit gives "Report: builds,
        // Filter: NO".
        sb.append(new StringBuilder("Report: ").append(getReportName()).append(", ").append(super.toString()).toString());
        return sb.toString();
    }

}
