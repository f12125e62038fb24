/*
 * Builds one measurement record by picking the record class for the requested table granularity,
 * then filling in timestamp, source, metric name and value. The shorter overload always targets
 * the raw table, whose record class is chosen from the timestamp itself.
 */
package com.welremex.quickbuild.plugin.measurement.core.util;

import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementData1D;
import com.welremex.quickbuild.model.MeasurementData1H;
import com.welremex.quickbuild.model.MeasurementData6H;
import com.welremex.quickbuild.util.ClassUtils;

public class MeasurementDataBuilder {
    public static MeasurementData of(long timestamp, String source, String metricId, Number value) {
        return of(MeasurementDataManager.TableType.RAW, timestamp, source, metricId, value);
    }

    public static MeasurementData of(MeasurementDataManager.TableType tableType, long timestamp, String source, String metricId, Number value) {
        MeasurementData result;
        switch (tableType) {
        case RAW:
            // The raw record class depends on the timestamp, so it is looked up and instantiated
            // reflectively rather than constructed directly.
            Class<? extends MeasurementData> clazz = MeasurementUtils.getRawTableClass(timestamp);
            result = (MeasurementData) ClassUtils.instantiateClass(clazz);
            break;
        case ONE_HOUR:
            result = new MeasurementData1H();
            break;
        case SIX_HOURS:
            result = new MeasurementData6H();
            break;
        case ONE_DAY:
            result = new MeasurementData1D();
            break;
        default:
            // Any table type not handled above fails here, with no message.
            throw new IllegalArgumentException();
        }
        result.setTimestamp(timestamp);
        result.setSource(source);
        result.setMetricName(metricId);
        // A null value is stored as NaN rather than rejected; other Number types are widened to
        // double, e.g. Integer 5 becomes 5.0.
        result.setValue(value == null ? Double.NaN : value.doubleValue());
        return result;
    }
}
