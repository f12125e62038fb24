/*
 * A report tab for one statistics item, titled from the item's tab name. Its resetSessionData
 * override points the per-session SessionData at this item's category, the current configuration
 * and the context's report set. It also makes the item the primary item of the line chart options.
 * Those options are replaced with a new LineChartOption only when the category differs from the
 * one already stored in the session.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.base.Objects;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StatisticsReportTab extends ReportTab {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies both the tab label and the category recorded in the session.
     */
    final StatisticsItem item;
    public StatisticsReportTab(StatisticsRenderer renderer, StatisticsItem item) {
        super(item.getTitle(), renderer);
        this.item = item;

    }

    public IModel<String> getTitleModel() {
        return Model.of(item.getTabName());
    }

    @Override
    protected void resetSessionData(RendererContext context) {
        SessionData data = SessionData.get();
        Long currentConfiguration = Context.getConfiguration().getId();
        String oldCategoryId = data.getCategoryId();
        String newCategoryId = item.getCategory().getId();

        // Switching to another category starts with fresh chart options
        if (!Objects.equal(oldCategoryId, newCategoryId)) {
            LineChartOption option = new LineChartOption();
            data.setLineChartOption(option);
        }

        // Stored after the comparison above, so the next tab to reset compares against this tab's
        // category.
        data.setCategoryId(item.getCategory().getId());

        data.setConfigurationId(currentConfiguration);
        data.setReportSet(context.getReportSet());

        // Runs after any replacement, so a new category gets a fresh option with this item as
        // primary. With the same category, the existing option keeps its other settings and only
        // the primary item changes.
        data.getLineChartOption().setPrimaryItem(item);
    }

}
