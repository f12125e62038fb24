/*
 * Extends the base report loading options with chart settings. These cover how points are grouped,
 * with day grouping by default, whether failed builds are left out, whether an average is
 * computed, and an optional date range.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

import com.welremex.quickbuild.plugin.report.engine.datareport.ReportLoadingOption;
import com.welremex.quickbuild.plugin.report.engine.util.DateRange;

public class ChartReportLoadingOption extends ReportLoadingOption {

    private static final long serialVersionUID = 1L;

    private GroupOption groupOption = GroupOption.BY_DAY;

    private boolean excludingFailed = false;

    private boolean calcAverage = false;

    /**
     * Starts null; only setDateRange assigns it.
     */
    private DateRange dateRange;

    public GroupOption getGroupOption() {
        return groupOption;
    }

    public void setGroupOption(GroupOption groupOption) {
        this.groupOption = groupOption;
    }

    public boolean isExcludingFailed() {
        return excludingFailed;
    }

    public void setExcludingFailed(boolean excludingFailed) {
        this.excludingFailed = excludingFailed;
    }

    public boolean isCalcAverage() {
        return calcAverage;
    }

    public void setCalcAverage(boolean calcAverage) {
        this.calcAverage = calcAverage;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}
