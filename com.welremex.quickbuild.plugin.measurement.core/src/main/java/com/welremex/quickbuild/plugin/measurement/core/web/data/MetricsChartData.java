/*
 * Holds chart data for one time window and sampling interval as a set of time series keyed by
 * source and metric name, and hands itself to line or area chart builders. The nested Builder
 * collects metric names, metric categories, sources, extra criteria and the window, turns them
 * into Hibernate restrictions in find(), and queries MeasurementDataManager. Its build() groups
 * the rows by source and metric and gives one instance per metric category. Series live in a
 * sorted map, so every index-based accessor (series by index, tooltips, series ranges) follows the
 * key order of that map.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.data;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager.TableType;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricType;
import com.welremex.quickbuild.plugin.measurement.core.web.MeasurementHelper;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting.ChartType;
import com.welremex.quickbuild.plugin.measurement.core.web.chart.AreaChartBuilder;
import com.welremex.quickbuild.plugin.measurement.core.web.chart.LineChartBuilder;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries.Key;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.jfree.chart.JFreeChart;

/**
 * This is an implementation of {@link XYChartData} which data of time range.
 *
 */
public class MetricsChartData implements XYChartData {

    private static final long serialVersionUID = 1L;
    private final long beginTime;
    private final long endTime;
    private final long interval;
    /**
     * TreeMap keeps series in Key order; adding a series under an existing key replaces the
     * earlier one.
     */
    private final Map<Key, TimeSeries> dataSeries = Maps.newTreeMap();

    /**
     * Setters only record state and return the builder; nothing is queried until find() or build()
     * runs.
     */
    public static class Builder {

        private List<String> metricNames = Lists.newArrayList();

        private List<String> nodes = Lists.newArrayList();

        private List<String> metricGroups = Lists.newArrayList();

        private SearchCriteria.Builder criteriaBuilder = SearchCriteria.builder();

        private long beginTime;

        private long endTime;

        private long interval;

        /**
         * RAW is used unless timespan() or tableType() picks another table.
         */
        private TableType tableType = TableType.RAW;

        /**
         * Passed to every series made by build(); note the default is true here, while the plain
         * addMeasurements overloads default to false.
         */
        private boolean allowEmpty = true;

        /**
         * Set only by timespan() and passed through to each TimeSeries.
         */
        private boolean upperAlign = false;

        public Builder beginTime(long beginTime) {
            this.beginTime = beginTime;
            return this;
        }

        public Builder endTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Derives table type, interval and window together from one timespan, overwriting any
         * earlier beginTime, endTime, interval or tableType calls.
         */
        public Builder timespan(TimeSpan timespan) {

            this.tableType = MeasurementHelper.timespanToTableType(timespan,
                    false);
            // The interval comes from the chosen table, so series points match that table's
            // granularity.
            interval = this.tableType.getInterval();

            Range<Long> period = timespan.range();
            // Only the lower bound is rounded down to the interval; the upper bound is kept as
            // given.
            beginTime = TimeUtils.roundDownTime(period.lowerEndpoint(), interval);
            endTime = period.upperEndpoint();

            // store the timespan align tag
            upperAlign = timespan.isUpperAlign();
            return this;
        }

        public Builder allowEmptyValue(boolean allowEmptyValue) {
            this.allowEmpty = allowEmptyValue;
            return this;
        }

        public Builder tableType(TableType tableType) {
            this.tableType = tableType;
            return this;
        }

        public Builder addMetricGroup(MetricCategory group) {
            if (group == null)
                return this;
            return addMetricGroup(group.getId());
        }

        public Builder addMetricGroup(String groupId) {
            if (groupId == null)
                return this;
            this.metricGroups.add(groupId);
            return this;
        }

        public Builder addCriterion(Criterion crit) {
            criteriaBuilder.add(crit);
            return this;
        }

        public Builder addOrder(Order order) {
            criteriaBuilder.add(order);
            return this;
        }

        public Builder addSource(String source) {
            if (source == null)
                return this;
            nodes.add(source);
            return this;
        }

        public Builder addMetric(String metricName) {
            metricNames.add(metricName);
            return this;
        }

        /**
         * Adds the name, category and source filters to the shared criteria builder and queries
         * the chosen table; each filter group is added as its own criterion, and an empty group
         * adds none.
         */
        public List<MeasurementData> find() {
            MeasurementDataManager dataManager = MeasurementDataManager.instance;

            // Several names are chained into nested ORs: for a, b, c the loop yields or(or(a, b),
            // c), with pre holding the previous expression.
            if (metricNames.size() > 1) {
                SimpleExpression pre = null;
                LogicalExpression or = null;
                for (String each : metricNames) {
                    // Assumes the registry returns metadata for every requested name.
                    MetricMeta meta = MetricMetaRegistry.instance.getMeta(each);
                    String v = meta.getScopeValue(each);
                    SimpleExpression e;
                    // A metric that needs a scope but was given without one is matched by prefix,
                    // e.g. "cpu" becomes metricName like "cpu.%", so every scoped variant is
                    // returned; otherwise the name must match exactly.
                    if (meta.isNeedScope() && Strings.isNullOrEmpty(v)) {
                        e = Restrictions.like("metricName", each + ".", MatchMode.START);
                    } else {
                        e = Restrictions.eq("metricName", each);
                    }

                    if (pre != null)
                        or = Restrictions.or(or == null ? pre : or, e);
                    pre = e;
                }

                if (or == null)
                    criteriaBuilder.add(pre);
                else
                    criteriaBuilder.add(or);
            } else if (metricNames.size() == 1) {
                // Same name rule as above, without the OR chain.
                String name = metricNames.get(0);
                MetricMeta meta = MetricMetaRegistry.instance.getMeta(name);
                String v = meta.getScopeValue(name);
                SimpleExpression e;
                if (meta.isNeedScope() && Strings.isNullOrEmpty(v)) {
                    e = Restrictions.like("metricName", name + ".", MatchMode.START);
                } else {
                    e = Restrictions.eq("metricName", name);
                }
                criteriaBuilder.add(e);
            }

            // Each category id becomes a prefix match on "id." and the matches are ORed in the
            // same way as the names.
            if (!metricGroups.isEmpty()) {
                SimpleExpression pre = null;
                LogicalExpression or = null;
                for (String group : metricGroups) {
                    SimpleExpression e = Restrictions.like("metricName", group
                            + ".", MatchMode.START);
                    if (pre != null)
                        or = Restrictions.or(or == null ? pre : or, e);
                    pre = e;
                }
                if (or == null) {
                    // This situation can not be happen, just add the check
                    // argument to make sure the result is right.
                    Preconditions.checkArgument(pre != null);
                    criteriaBuilder.add(pre);
                } else
                    criteriaBuilder.add(or);
            }

            // Several sources use IN, one uses equality, and none leaves the source unfiltered.
            if (nodes.size() > 1) {
                criteriaBuilder.add(Restrictions.in("source", nodes));
            } else if (nodes.size() == 1) {
                criteriaBuilder.add(Restrictions.eq("source", nodes.get(0)));
            }

            // The window is half-open, so a row stamped exactly at endTime is not returned.
            return dataManager.find(tableType,
                    Range.closedOpen(beginTime, endTime),
                    criteriaBuilder.build());
        }

        /**
         * Build the category chart data.
         * 
         * @param sourceType
         *            only the metrics belong to this type will be put into the result.
         */
        public Map<String, MetricsChartData> build(MetricType sourceType) {
            List<MeasurementData> measurements = find();

            Map<Key, List<MeasurementData>> metrics = Maps.newHashMap();
            Set<String> keys = Sets.newHashSet();
            for (MeasurementData each : measurements) {
                String metricName = each.getMetricName();
                MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
                // Rows whose metric type the given type does not include are dropped before
                // grouping.
                if (!sourceType.includes(meta.getMetricType()))
                    continue;

                // Category ids are collected in a set, so each category yields exactly one chart
                // data.
                keys.add(meta.getCategory().getId());

                // Rows are grouped per source and metric name; each group becomes one series.
                Key metricKey = Key.of(each.getSource(), each.getMetricName());

                List<MeasurementData> list;
                if (metrics.containsKey(metricKey)) {
                    list = metrics.get(metricKey);
                } else {
                    list = Lists.newArrayList();
                    metrics.put(metricKey, list);
                }
                list.add(each);
            }

            Map<String, MetricsChartData> result = Maps.newHashMap();
            for (String id : keys) {
                MetricsChartData chartData = result.get(id);
                if (chartData == null) {
                    // Every chart uses the builder's window and interval, not the span of the
                    // returned rows.
                    chartData = new MetricsChartData(beginTime, endTime,
                            interval);
                    result.put(id, chartData);
                }
                MetricCategory group = MetricMetaRegistry.instance.getCategory(id);
                for (Map.Entry<Key, List<MeasurementData>> entry : metrics.entrySet()) {
                    Key key = entry.getKey();
                    String metricName = key.getName();
                    // A group is added to each category that contains its metric name, so one
                    // series can appear in more than one chart.
                    if (group.contains(metricName))
                        chartData.addMeasurements(key, entry.getValue(),
                                allowEmpty, upperAlign);
                }
            }

            return result;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Both range bounds must exist; Guava throws when reading a missing endpoint.
     */
    public MetricsChartData(Range<Long> range, long interval) {
        this(range.lowerEndpoint(), range.upperEndpoint(), interval);
    }

    public MetricsChartData(long beginTime, long endTime, long interval) {
        super();
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.interval = interval;
    }

    /**
     * Defaults to no empty points and no upper alignment.
     */
    public void addMeasurements(Key key, List<MeasurementData> measurements) {
        addMeasurements(key, measurements, false);
    }

    public void addMeasurements(Key key, List<MeasurementData> measurements,
                                boolean allowEmpty) {
        addMeasurements(key, measurements, allowEmpty, false);
    }

    /**
     * The series is built over this object's window and interval, so all series share one time
     * grid; it then replaces any series with the same key.
     */
    public void addMeasurements(Key key, List<MeasurementData> measurements,
                                boolean allowEmpty, boolean upperAlign) {
        TimeSeries series = TimeSeries.builder(key).beginTime(beginTime)
                .endTime(endTime).interval(interval).measurements(measurements)
                .allowEmptyPoint(allowEmpty).upperAlign(upperAlign).build();
        addSeries(series);
    }

    public void addSeries(TimeSeries series) {
        Key key = series.getKey();
        dataSeries.put(key, series);
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Counts every stored series, enabled or not.
     */
    @Override
    public int getSeriesCount() {
        return getKeys().size();
    }

    /**
     * Picks the axis tick spacing from the window length. Example: a 3-hour window is 10,800,000
     * ms, not under 7,200,000 but under 14,400,000, so the step is 900,000 ms (15 minutes). Every
     * window over 2 days gets one day.
     */
    @Override
    public Double getStep() {
        long period = getEndTime() - getBeginTime();
        if (period < 7200000) // 2 hours
            return 300000d; // 5 min

        if (period < 14400000) // 4 hours
            return 900000d; // 15 min

        if (period < 86400000) // 1 day
            return 1800000d; // 30 min

        if (period <= 172800000) // 2 day
            return 3600000d; // 1 hour

        if (period <= 691200000) // 8 day
            return 86400000d; // 1 day

        return 86400000d; // 1 day
    }

    /**
     * Returns the map's live key view, so removing from it removes the series.
     */
    public Set<Key> getKeys() {
        return dataSeries.keySet();
    }

    /**
     * Builds a fresh array on each call and indexes it in key order; an index out of range throws.
     */
    @Override
    public TimeSeries getSeries(int idx) {
        return getAllSeries()[idx];
    }

    @Override
    public TimeSeries getSeries(Key key) {
        return dataSeries.get(key);
    }

    /**
     * Falls back to a prefix test: a key with the same source (null-safe compare) whose stored
     * name starts with the given name counts as present, e.g. "cpu" finds "cpu.core0".
     */
    public boolean hasSeries(Key key) {
        if (dataSeries.containsKey(key))
            return true;
        for (TimeSeries.Key each : dataSeries.keySet()) {
            if (Objects.equal(each.getSource(), key.getSource())
                    && each.getName().startsWith(key.getName()))
                return true;
        }
        return false;
    }

    public void removeSeries(Key key) {
        dataSeries.remove(key);
    }

    /**
     * Merges the min and max of all enabled series per data type so series of one type share a
     * scale. A stored NaN bound is read as 0 while merging: an existing [NaN, NaN] with a new
     * series of [2, 5] becomes [0, 5]. Disabled series are skipped.
     */
    public Map<DataType, Range<Double>> getTypeRange() {
        Map<DataType, Range<Double>> typeRanges = Maps.newHashMap();
        for (TimeSeries series : dataSeries.values()) {
            if (!series.isEnabled())
                continue;
            if (!typeRanges.containsKey(series.getDataType())) {
                typeRanges.put(series.getDataType(), Range.closed(
                        series.getMinValue(), series.getMaxValue()));
            } else {
                Range<Double> range = typeRanges.get(series.getDataType());
                double min = range.lowerEndpoint().isNaN() ? 0 : range.lowerEndpoint();
                double max = range.upperEndpoint().isNaN() ? 0 : range.upperEndpoint();
                typeRanges.put(
                        series.getDataType(),
                        Range.closed(Math.min(min, series.getMinValue()),
                                Math.max(max, series.getMaxValue())));
            }
        }
        return typeRanges;
    }

    /**
     * Gives the shared range of the series' data type, not of the series alone; if no enabled
     * series has that type the map has no entry and null is returned.
     */
    @Override
    public Range<Double> getSeriesRange(int idx) {
        TimeSeries series = getSeries(idx);
        return getTypeRange().get(series.getDataType());
    }

    /**
     * Pads each side by 5% of one interval. Example: a one-hour interval (3,600,000 ms) adds
     * 180,000 ms, three minutes, on each side.
     */
    @Override
    public Range<Double> getXAxisRange() {
        return Range.closed(beginTime - interval * 0.05, endTime + interval * 0.05);
    }

    /**
     * The label format follows the window length: hour and minute under one day, hour only up to
     * two days, weekday with month/day up to eight days, and day of month beyond.
     */
    @Override
    public String domainLabel(double value) {
        long period = getEndTime() - getBeginTime();
        Date date = new Date((long) value);
        if (period < 86400000) // 1 day
            return DataTypes.DATE.asString(date, "HH:mm");

        if (period <= 172800000) // 2 day
            return DataTypes.DATE.asString(date, "HH");

        if (period <= 691200000) // 8 day
            return DataTypes.DATE.asString(date, "EEE MM/dd");

        return DataTypes.DATE.asString(date, "dd");
    }

    /**
     * Only LINE and AREA are handled; any other type throws IllegalArgumentException.
     */
    public JFreeChart buildChart(ChartType chartType) {
        switch (chartType) {
            case LINE:
                return new LineChartBuilder(this).build();
            case AREA:
                return new AreaChartBuilder(this).build();
            default:
                throw new IllegalArgumentException("Chart type " + chartType
                        + " doesn't support.");
        }
    }

    @Override
    public String toString() {
        // Lists every series, so the text grows with the data.
        return Objects.toStringHelper(this).add("beginTime", new Date(beginTime))
                .add("endTime", new Date(endTime)).add("interval", interval)
                .add("Series", getAllSeries()).toString();
    }

    /**
     * The header time comes from point item of the series at seriesIdx; the body then reads the
     * same item index from each enabled series, so it relies on all series sharing the time grid
     * set in addMeasurements. Returns null when item is past the end of the chosen series.
     */
    @Override
    public String getTooltip(int seriesIdx, int item) {
        StringBuffer sb = new StringBuffer();

        TimeSeries series = getSeries(seriesIdx);
        if (item >= series.size())
            return null;

        DataPoint point = series.getPoint(item);
        long time = point.getTimestamp();
        sb.append("<p class='light-text'>")
                .append(DataTypes.DATE.asString(time, "EEE, MMM dd, HH:mm"))
                .append("</p>");

        // The index i counts disabled series too, so the first/last classes and the legend number
        // (i + 1) keep each series' position in key order.
        for (int i = 0; i < getSeriesCount(); ++i) {
            series = getSeries(i);
            if (!series.isEnabled())
                continue;
            sb.append("<div class='chart-tooltip tooltip-").append(i);
            if (i == 0)
                sb.append(" first");
            if (i + 1 == getSeriesCount())
                sb.append(" last");
            sb.append("'>");

            sb.append("<p>");
            DataPoint dp = series.getPoint(item);
            sb.append("<span class='m-legend inline m-legend-" + (i + 1)).append("'></span>");
            sb.append("<span class='light-text'>")
                    .append(series.getDisplayName()).append("</span>: ");
            // A series with no point at this index shows N/A instead of a value.
            if (dp == null) {
                sb.append("<strong>N/A</strong>");
            } else {
                sb.append("<strong>")
                        .append(series.getDataType().asString(dp.getValue()))
                        .append("</strong>");
            }
            sb.append("</p>");
            sb.append("</div>");
        }

        return sb.toString();
    }

    @Override
    public TimeSeries[] getAllSeries() {
        // Returns a new array in key order on each call; changes to it do not affect the stored
        // map.
        return Iterables.toArray(dataSeries.values(), TimeSeries.class);
    }

    @Override
    public Range<Long> getTimeRange() {
        // Closed at both ends, unlike the half-open range that find() queries.
        return Range.closed(beginTime, endTime);
    }
}
