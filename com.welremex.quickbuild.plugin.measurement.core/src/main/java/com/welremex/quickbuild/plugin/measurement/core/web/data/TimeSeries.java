/*
 * Turns raw measurements for one metric on one node into fixed-interval data points and tracks
 * their range, then feeds them to display and charting. TimeSeriesBuilder walks the measurements,
 * picks at most one value per interval bucket and hands each resulting DataPoint to addPoint.
 * addPoint keeps the running minimum and maximum. Key identifies a series by source and metric
 * name and orders series by source, then by registered metric metadata. The formatting, colour and
 * JFreeChart conversion methods then read the stored points.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.TimeUtils;
import com.welremex.quickbuild.web.chart.ColorUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(TimeSeries.class);

	/**
	 * Identity of a series, used as a map key: two keys are equal when source and name are both
	 * equal, with nulls handled by Objects.equal.
	 */
	public static class Key implements Serializable, Comparable<Key> {
		private static final long serialVersionUID = 1L;
		private final String source;
		private final String name;

		Key(String nodeAddress, String metricName) {
			this.source = nodeAddress;
			this.name = metricName;
		}

		public static Key of(String node, String metric) {
			return new Key(node, metric);
		}

		public String getSource() {
			return source;
		}

		public String getName() {
			return name;
		}

		@JsonIgnore
        public DataType getDataType() {
    		// Throws IllegalStateException rather than a NullPointerException when the name has no
    		// registered metadata.
    		MetricMeta meta = MetricMetaRegistry.instance.getMeta(name);
            Preconditions.checkState(meta != null,
                    "Name [" + name + "] should be a valid metric name");
    		return meta.getDataType();
        }

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof Key))
				return false;
			Key rhs = (Key) other;
            return Objects.equal(source, rhs.source) && Objects.equal(name, rhs.name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(source, name);
		}

		@Override
		public String toString() {
			return "[" + source + ":" + name + "]";
		}

		@Override
		public int compareTo(Key o) {
			// Keys are ordered by source first, then by the metadata ordering, and by plain name
			// only as a tie-break. Two different names with equally ranked metadata are therefore
			// still kept distinct in sorted collections.
			int r = source.compareTo(o.source);
			if (r != 0)
				return r;

			MetricMeta m1 = MetricMetaRegistry.instance.getMeta(name);
			MetricMeta m2 = MetricMetaRegistry.instance.getMeta(o.name);
			r = m1.compareTo(m2);

			if (r == 0)
				return name.compareTo(o.name);
			else
				return r;
		}
	}

	private final List<DataPoint> points = Lists.newArrayList();
	private final Key key;
	@JsonIgnore
	private final DataType dataType;
	/**
	 * NaN means no real value has been seen yet; addPoint replaces it with the first real value.
	 */
	private Double maxValue = Double.NaN;
	private Double minValue = Double.NaN;
	private final long beginTime;
	private final long endTime;
	private final long interval;
	private String displayName;
	private boolean enabled = true;

	public TimeSeries(Key key, DataType dataType, long beginTime, long endTime, long interval) {
		this.key = key;
		this.dataType = dataType;

		this.beginTime = beginTime;
		this.endTime = endTime;
		this.interval = interval;

		String metricName = key.getName();
		// Unlike build(), this looks up the metadata without a null check, so an unregistered
		// metric name fails here.
		MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
		String scope = meta.getScopeValue(metricName);
		if (Strings.isNullOrEmpty(scope)) {
			displayName = meta.getDisplayName();
		} else
			displayName = meta.getDisplayName() + " " + scope;
	}

	public static TimeSeriesBuilder builder(Key key) {
		return new TimeSeriesBuilder(key);
	}

	public static class TimeSeriesBuilder {
		private final Key key;
		private long beginTime;
		private long endTime;
		private long interval;
		private boolean allowEmptyPoint = false;
		private boolean upperAlign;

		private List<MeasurementData> measurements;

		public TimeSeriesBuilder(Key key) {
			this.key = key;
		}

		public TimeSeriesBuilder beginTime(long beginTime) {
			this.beginTime = beginTime;
			return this;
		}

		public TimeSeriesBuilder endTime(long endTime) {
			this.endTime = endTime;
			return this;
		}

		public TimeSeriesBuilder interval(long interval) {
			this.interval = interval;
			return this;
		}

		public TimeSeriesBuilder measurements(List<MeasurementData> measurements) {
			Preconditions.checkArgument(measurements != null);
			this.measurements = measurements;
			return this;
		}

		public TimeSeriesBuilder allowEmptyPoint(boolean b) {
			allowEmptyPoint = b;
			return this;
		}

		public TimeSeriesBuilder upperAlign(boolean upperAlign) {
			this.upperAlign = upperAlign;
			return this;
		}

		public TimeSeries build() {
			Preconditions.checkArgument(key != null);
			// A zero or negative interval would never let the bucket loop below advance, so it is
			// rejected up front.
			Preconditions.checkArgument(beginTime > 0 && endTime > 0 && interval > 0);
			Preconditions.checkArgument(beginTime <= endTime);

			if (logger.isTraceEnabled()) {
				MeasurementData first = Iterables.getFirst(measurements, null);
				MeasurementData last = Iterables.getLast(measurements, null);
				logger.trace("Building timeseries, original data time range ["
						+ (first == null ? "n/a" : new Date(first.getTimestamp()))
						+ ", "
						+ (last == null ? "n/a" : new Date(last.getTimestamp()))
						+ "], expected time range ["
						+ new Date(beginTime)
						+ ", "
						+ new Date(endTime)
						+ "]");
			}

			String metricName = key.getName();
			MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
			if (meta == null)
				throw new IllegalStateException("Metric name " + metricName + " not found");

			String title = meta.getDisplayName();
			if (meta.isNeedScope())
				title = meta.getScope() == null ? title : meta.getScope();

			TimeSeries series = new TimeSeries(key, meta.getDataType(),
			                                   beginTime, endTime, interval);
			series.setDisplayName(title);

			// Buckets are laid out from the rounded-down begin time rather than from beginTime
			// itself, so they line up on interval boundaries.
			long start = TimeUtils.roundDownTime(beginTime, interval);
			int idx = 0;
			// A bucket is emitted only when its end is strictly before endTime. With start 0,
			// interval 10 and endTime 35, the buckets are [0,10), [10,20) and [20,30); [30,40) is
			// dropped because 40 is not below 35.
			while (start + interval < endTime) {
				final long end = start + interval;

				MeasurementData found = null;
				// idx carries over between buckets and never moves back, so measurements must be
				// sorted by ascending timestamp. Entries before the bucket, and extra entries
				// within an already filled bucket, are stepped past.
				while (found == null && idx < measurements.size()) {
					MeasurementData data = measurements.get(idx);
					if (data.getTimestamp() >= start && data.getTimestamp() < end) {

						found = data; // there might be more data, but only
									  // first measurement is displayed
					} else if (data.getTimestamp() >= end)
						break;
					++idx;
				}

				Double value = Double.NaN;
				if (found != null) {
					if (logger.isTraceEnabled())
						logger.trace("Add DataPoint, original time: "
								+ new Date(found.getTimestamp())
								+ ", to range ["
								+ new Date(start)
								+ ", " + new Date(end) + "]");

					value = found.getValue();
				}

				// Buckets with no measurement get a NaN value and are skipped unless empty points
				// are allowed. The point is stamped with the bucket end when upperAlign is set,
				// otherwise with its start.
				if (!value.isNaN() || allowEmptyPoint)
					series.addPoint(new DataPoint(value, upperAlign ? end : start));

				start = end;
			}

			return series;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public int size() {
		return points.size();
	}

	public long getBeginTime() {
		return beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Key getKey() {
		return key;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Null points are ignored. NaN points are stored but leave the min and max untouched, so after
	 * only NaN points both getters return NaN.
	 */
	public void addPoint(DataPoint point) {
		if (point == null)
			return;

		points.add(point);
		if (point.getValue().isNaN())
			return;

		if (Double.isNaN(maxValue))
			maxValue = point.getValue();
		else
			maxValue = Math.max(maxValue, point.getValue());

		if (Double.isNaN(minValue))
			minValue = point.getValue();
		else
			minValue = Math.min(minValue, point.getValue());
	}

	/**
	 * The value is scaled by 100 and truncated, so 0.427 becomes heat level 42. NaN and infinite
	 * values map to level 0.
	 */
	public String getCssColor(DataPoint point) {
		Double value = point.getValue();
		if (value.isNaN() || value.isInfinite())
			value = 0.0;

		return ColorUtils.getCssHeatColor((int) (value * 100));
	}

	public List<DataPoint> getPoints() {
		return points;
	}

	/**
	 * An index at or past the end gives null instead of throwing.
	 */
	public DataPoint getPoint(int index) {
		if (index < points.size())
			return points.get(index);

		return null;
	}

	public String formatPoint(DataPoint point) {
		// Missing or infinite values render as an empty string, so only finite values reach the
		// data type's formatter.
		if (point.getValue().isNaN() || point.getValue().isInfinite())
			return "";

		return dataType.asString(point.getValue());
	}

	@JsonIgnore
    public DataType getDataType() {
		return dataType;
    }

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public XYDataset toXYSeries() {
		// The key's string form, such as "[node:metric]", becomes the series name in both chart
		// datasets.
		XYSeries series = new XYSeries(key.toString());
		for (DataPoint each: points)
			series.add(each.getTimestamp(), each.getValue());

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);

		return dataset;
	}

	public CategoryTableXYDataset toCategoryTableXYDataset() {
		CategoryTableXYDataset dataset = new CategoryTableXYDataset();
		for (DataPoint each: points) {
			dataset.add(each.getTimestamp(), each.getValue(), key.toString());
		}
			
		return dataset;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void removeEmptyPoints() {
		// Removes in place through the iterator, dropping every point whose isValid is false.
		Iterator<DataPoint> it = points.iterator();
		while (it.hasNext()) {
			DataPoint p = it.next();
			if (!p.isValid())
				it.remove();
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(key);
		for (DataPoint each: points)
			sb.append("\n").append(each);

		return sb.toString();
	}
}
