/*
 * Routes a Metrics metric to the MetricProcessor callback for its concrete kind, passing the
 * caller's name and context through unchanged.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricProcessor;
import com.yammer.metrics.core.Timer;

public class MetricDispatcher {
    /**
     * Checks Gauge, Counter, Meter, Histogram and Timer in that order and calls the first matching
     * process method; any other metric type raises IllegalArgumentException, and exceptions thrown
     * by the processor propagate to the caller.
     */
    public <T> void dispatch(Metric metric, MetricName name, MetricProcessor<T> processor,
            T context) throws Exception {
        if (metric instanceof Gauge) {
            processor.processGauge(name, (Gauge<?>) metric, context);
        } else if (metric instanceof Counter) {
            processor.processCounter(name, (Counter) metric, context);
        } else if (metric instanceof Meter) {
            processor.processMeter(name, (Meter) metric, context);
        } else if (metric instanceof Histogram) {
            processor.processHistogram(name, (com.yammer.metrics.core.Histogram) metric, context);
        } else if (metric instanceof Timer) {
            processor.processTimer(name, (Timer) metric, context);
        } else {
            throw new IllegalArgumentException("Unable to dispatch " + metric);
        }
    }
}
