/*
 * A JAX-RS resource under /grid/measurements that serves a help page, the API version and
 * measurement queries. get builds a closed time range from a period name or a start/end pair,
 * defaulting to the hour ending now. It looks up the metric to choose exact or prefix matching,
 * then queries MeasurementDataManager with or without an explicit table type. getSeries gets its
 * range from parseTimeRange and aligns it to the table's interval. It then groups rows per source
 * and metric with groupMeasurements and resamples each group into one value per interval slot,
 * using NaN for gaps.
 */
package com.welremex.quickbuild.plugin.measurement.core.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager.TableType;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamsHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.RestHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.RestUtils;
import com.welremex.quickbuild.util.TimeUtils;
import com.sun.jersey.api.Responses;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.hibernate.criterion.MatchMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/grid/measurements")
public class MeasurementsResource {
	private static final Logger logger = LoggerFactory.getLogger(MeasurementsResource.class);

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/help")
	@RestHelp("Get help for all available functions")
	public String help() {
		// The help page is rendered from a class resource template; categories are copied and
		// sorted first so the page lists them in their natural order.
		String template = ReportHelper.readClassResource(this.getClass(), "help.vm");
		Map<String, Object> context = Maps.newHashMap();
		List<MetricCategory> categories = Lists.newArrayList(MetricMetaRegistry.instance.getCategories());
		Collections.sort(categories);
		context.put("categories", categories);
		return RestUtils.generateHelp(getClass(), template, context);
	}
	
	@GET
	@RestHelp("Get current version for the measurements related REST API")
	@Path("/version")
	public String getApiVersion() {
		return "5.0";
	}
		
	@GET
	@RestHelp("Get grid measurements data.")
	@ParamsHelp({
		@ParamHelp(name="source", description="Specify the node you want to query. If not specifed, then all nodes will be used."),
		@ParamHelp(name="period", description="Specify the time range you want to query. by default, period is LAST_HOUR, "
				+ "this param can be one of: LAST_HOUR, LAST_2_HOURS, LAST_4_HOURS, LAST_DAY, LAST_WEEK, LAST_MONTH"),
		@ParamHelp(name="interval", description="Specify the interval of returned measurement data. This param can be one of: RAW, "
				+ "ONE_HOUR, SIX_HOURS and ONE_DAY. "
				+ "<ul class='circle'>"
				+ "\t<li>RAW means the raw data for returned measurement data, that is every 5 minites. "
				+ "Returned data are list of MeasurementDataR01, MeasurementDataR02, MeasurementDataR03, or MeasurementDataR04.</li>"
				+ " \t<li>ONE_HOUR data are aggregated based on RAW data. Returned data are list of MeasurementData1H</li>"
				+ " \t<li>SIX_HOURS data are aggregated based on ONE_HOUR data. Returned data are list of MeasurementData6H.</li>"
				+ " \t<li>ONE_DAY data are aggregated based on SIX_HOURS data. Returned data are list of MeasurementData1D.</li>"
				+ " </ul>"
				+ "If not specified, QuickBuild will calculate the interval automatically according to the time span specified."),
		@ParamHelp(name="start_time", description="Specify the start time you want to query. If not specified, then an hour ago of end_time "
				+ "will be used."),
		@ParamHelp(name="end_time", description="Specify the end time you want to query. If not specified, then current time will be used."),
		@ParamHelp(name="metric", description="Specify the metric id you want to query. For all available metric names, see below table."),
		@ParamHelp(name="date_pattern", description="Specify the date pattern you are using for from_date and to_date. By default, "
				+ "ISO 8601 is used. Refer to <a href='http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html'>SimpleDateFormat</a> "
				+ "for details."),
	})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public List<MeasurementData> get(@QueryParam("source") String source, @QueryParam("period") String period, 
			@QueryParam("interval") String interval,
			@QueryParam("start_time") String from, @QueryParam("end_time") String to, 
			@QueryParam("metric") String metric, 
			@QueryParam("date_pattern") String datePattern) {
		Range<Long> range; 
		// A period takes precedence and start_time/end_time are then ignored; it is upper-cased
		// before TimeSpan.valueOf, so "last_hour" works but an unknown name throws
		// IllegalArgumentException.
		if (!Strings.isNullOrEmpty(period)) {
			range = TimeSpan.valueOf(period.toUpperCase()).range();
		} else {
			long toDate;
			if (Strings.isNullOrEmpty(to)) {
				toDate = System.currentTimeMillis();
			} else {
				toDate = ((Date) DataTypes.DATE.fromString(to, datePattern)).getTime();
			}
			long fromDate;
			if (Strings.isNullOrEmpty(from)) {
				// The default window is one hour, ending at toDate.
				fromDate = TimeUtils.ago(toDate, TimeUtils.HOUR);
			} else {
				fromDate = ((Date) DataTypes.DATE.fromString(from, datePattern)).getTime();
			}
			// Range.closed throws IllegalArgumentException when the start lies after the end, e.g.
			// a start_time later than end_time.
			range = Range.closed(fromDate, toDate);
		}
		
		// Metrics that need a scope are matched by prefix, so rows whose metric name starts with
		// the given id are returned; with no metric, EXACT is passed along with the null or empty
		// id.
		MatchMode mode = MatchMode.EXACT;
		if (!Strings.isNullOrEmpty(metric)) {
			MetricMeta meta = MetricMetaRegistry.instance.getMeta(metric);
			// An id the registry does not know yields a 404 with a message instead of an empty
			// list.
			if (meta == null)
				throw new WebApplicationException(Responses.notFound().entity("Metric name " + metric + " is invalid.").build());
			else if (meta.isNeedScope())
				mode = MatchMode.START;
		}
		
		// Without an interval the manager is called without a table type; otherwise the
		// upper-cased name must match a TableType constant or valueOf throws.
		if (Strings.isNullOrEmpty(interval)) {
			return MeasurementDataManager.instance.find(range, source, metric, mode);
		} else {
			TableType tableType = TableType.valueOf(interval.toUpperCase());
			return MeasurementDataManager.instance.find(tableType, range, source, metric, mode);
		}
	}
	
	/**
	 * Produces one chart series per source/metric pair, each holding one value per interval slot
	 * between the rounded begin and end times.
	 */
	public List<D3ChartSeries> getSeries(@PathParam("metric") String metric, 
			@QueryParam("table") String table, @QueryParam("period") TimeSpan timespan, 
			@QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, 
			@QueryParam("datePattern") String datePattern,
			@QueryParam("source") String source) {
		Range<Long> range = parseTimeRange(timespan, startTime, endTime, datePattern);
		TableType tableType;
		if (Strings.isNullOrEmpty(table)) {
			// With no table given, the table type is chosen from the start and end of the range.
			tableType = MeasurementUtils.getTableType(range.lowerEndpoint(), range.upperEndpoint());
		} else {
			tableType = TableType.valueOf(table.toUpperCase());
		}

		// The interval is the slot width in the same units as the millisecond timestamps; with
		// 3,600,000 a range from 10:20 to 12:50 is rounded down to 10:00 to 12:00.
		long interval = tableType.getInterval();
		
		// round down start time and end time to the interval
		range = Range.closed(TimeUtils.roundDownTime(range.lowerEndpoint(), interval), 
				TimeUtils.roundDownTime(range.upperEndpoint(), interval));
		
		// Unlike get, a metric is required here, and an id the registry does not know gives a 404.
		MetricMeta meta = MetricMetaRegistry.instance.getMeta(metric);
		if (meta == null)
			throw new WebApplicationException(Responses.notFound().entity("Metric name " + metric + " is invalid.").build());
		
		List<MeasurementData> measurements = MeasurementDataManager.instance.find(tableType, range, source, 
				metric, (meta.isNeedScope()?MatchMode.START:MatchMode.EXACT));
		
		Map<TimeSeries.Key, List<MeasurementData>> map = groupMeasurements(measurements);
		
		List<D3ChartSeries> result = Lists.newArrayList();
		
		for (TimeSeries.Key key : map.keySet()) {
			D3ChartSeries series = new D3ChartSeries(key);
			result.add(series);
			series.setBeginTime(range.lowerEndpoint());
			series.setEndTime(range.upperEndpoint());
			series.setInterval(interval);
			// Scoped metrics carry the metric's scope; all others get an empty string.
			if (meta.isNeedScope()) {
				series.setScope(meta.getScope());
			} else {
				series.setScope("");
			}
			// start and idx advance together and idx never moves back, so each group's list is
			// scanned once across all slots; this relies on the list being in ascending timestamp
			// order.
			long start = range.lowerEndpoint();
			int idx = 0;
			List<MeasurementData> measurementList = map.get(key);
			long end;
			
			// Slots are half-open [start, end): 10:00 to 12:00 with a one-hour interval gives two
			// values, for 10:00 and 11:00, and equal endpoints give none.
			while (start < range.upperEndpoint()) {
				end = start + interval;
				MeasurementData found = null;
				// Earlier points are stepped over. A point at or past end stops the scan without
				// being consumed, so the next slot can use it. Only the first point in a slot is
				// kept; any later point in the same slot is stepped over on the next pass.
				while (found == null && idx < measurementList.size()) {
					MeasurementData data = measurementList.get(idx);
					if (data.getTimestamp() >= start && data.getTimestamp()<end) {
						found = data;
					} else if (data.getTimestamp() >= end) {
						break;
					}
					idx++;
				}
				// Empty slots hold NaN so value i always belongs to begin time plus i times
				// interval.
				Double value = Double.NaN;
				if (found != null) {
					if (logger.isTraceEnabled()) {
						logger.trace("Add DataPoint, original time: " + new Date(found.getTimestamp()) 
								+ ", to range [" + new Date(start) + ", " + new Date(end) + "]");
					}
					value = found.getValue();
				}
				series.getValues().add(value);
				start = end;
			}
		}
		
		// Sorting by key gives a stable order regardless of HashMap iteration.
		Collections.sort(result, new Comparator<D3ChartSeries>() {

			@Override
			public int compare(D3ChartSeries s1, D3ChartSeries s2) {
				return s1.getKey().compareTo(s2.getKey());
			}
			
		});
		
		return result;
	}

	/**
	 * Rows are appended in input order, so each group keeps the order the manager returned.
	 */
	private Map<TimeSeries.Key, List<MeasurementData>> groupMeasurements(List<MeasurementData> measurements) {
		Map<TimeSeries.Key, List<MeasurementData>> map = Maps.newHashMap();
		for (MeasurementData each : measurements) {
			TimeSeries.Key key = TimeSeries.Key.of(each.getSource(), each.getMetricName());
			List<MeasurementData> list;
			if (map.containsKey(key)) {
				list = map.get(key);
			} else {
				list = Lists.newArrayList();
				map.put(key, list);
			}
			list.add(each);
		}
		return map;
	}
	
    /**
     * Uses the same defaults as get: a timespan wins, a missing end means now, and a missing start
     * means one hour before the end.
     */
    private static final Range<Long> parseTimeRange(TimeSpan timespan, String startTime, String endTime, String datePattern) {
        if (timespan != null) {
        	return timespan.range();
        } 
        
        long to;
        if (Strings.isNullOrEmpty(endTime)) {
        	to = System.currentTimeMillis();
        } else {
        	to = ((Date) DataTypes.DATE.fromString(endTime, datePattern)).getTime();
        }
        
        long from;
        if (Strings.isNullOrEmpty(startTime)) {
        	from = TimeUtils.ago(to, TimeUtils.HOUR);
        } else {
    		from = ((Date) DataTypes.DATE.fromString(startTime, datePattern)).getTime();        }
        // Range.closed throws IllegalArgumentException if the start lies after the end.
        return Range.closed(from, to);
    }
	
}
