/*
 * Maps a chart's time window to the measurement table granularity to query, and a preset window to
 * a date pattern for axis labels. Every method takes a detailed flag, and detailed views read a
 * finer table than summary views for the same window. Table choices for windows the switches don't
 * name are left to MeasurementUtils, using the window's start and end times.
 */
package com.welremex.quickbuild.plugin.measurement.core.web;

import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;

public class MeasurementHelper {

    public static MeasurementDataManager.TableType timespanToTableType(TimeSpan timespan, boolean detailed) {
        if (detailed) {
            switch (timespan) {
            case LAST_DAY:
                return MeasurementDataManager.TableType.RAW;
            case LAST_WEEK:
                return MeasurementDataManager.TableType.ONE_HOUR;
            case LAST_MONTH:
                return MeasurementDataManager.TableType.SIX_HOURS;
            default:
                // Presets other than the three named here, such as LAST_HOUR or CUSTOM, let
                // MeasurementUtils choose from the actual start and end of the preset's range.
                return MeasurementUtils.getTableType(timespan.range().lowerEndpoint(), timespan.range().upperEndpoint());
            }
        } else {
            switch (timespan) {
            case LAST_DAY:
                return MeasurementDataManager.TableType.ONE_HOUR;
            case LAST_WEEK:
            case LAST_MONTH:
                return MeasurementDataManager.TableType.ONE_DAY;
            default:
                return MeasurementUtils.getTableType(timespan.range().lowerEndpoint(), timespan.range().upperEndpoint());
            }
        }
    }

    public static MeasurementDataManager.TableType periodToTableType(Range<Long> times, boolean detailed) {
        // The span in milliseconds becomes whole UTC days and any partial day is dropped, so a
        // span of 2 days 23 hours counts as 2 and still picks the finest tier.
        Period period = new Period(times.upperEndpoint() - times.lowerEndpoint(), PeriodType.days(),
                ISOChronology.getInstanceUTC());
        // The thresholds mirror the presets above: up to 2 days behaves like LAST_DAY, up to 7
        // like LAST_WEEK, up to 31 like LAST_MONTH, with the same tables in both modes.
        if (period.getDays() <= 2) {
            if (detailed)
                return MeasurementDataManager.TableType.RAW;
            else
                return MeasurementDataManager.TableType.ONE_HOUR;
        } else if (period.getDays() <= 7) {
            if (detailed)
                return MeasurementDataManager.TableType.ONE_HOUR;
            else
                return MeasurementDataManager.TableType.ONE_DAY;
        } else if (period.getDays() <= 31) {
            if (detailed)
                return MeasurementDataManager.TableType.SIX_HOURS;
            else
                return MeasurementDataManager.TableType.ONE_DAY;
        } else {
            // Spans over 31 days ignore the detailed flag.
            return MeasurementUtils.getTableType(times.lowerEndpoint(), times.upperEndpoint());
        }
    }

    /**
     * In detailed mode, the week and month views show month, day and hour, matching the hourly and
     * six-hour tables chosen for those windows. Any other preset, CUSTOM included, gets HH:mm in
     * both modes.
     */
    public static String getTimeFormatPattern(TimeSpan timespan, boolean detailed) {
        if (detailed) {
            switch (timespan) {
            case LAST_DAY:
                return "HH:mm";
            case LAST_WEEK:
            case LAST_MONTH:
                return "M/d HH";
            default:
                return "HH:mm";
            }
        } else {
            switch (timespan) {
            case LAST_DAY:
                return "HH";
            case LAST_WEEK:
                return "EEE MM/dd";
            case LAST_MONTH:
                return "dd";
            default:
                return "HH:mm";
            }
        }
    }
}
