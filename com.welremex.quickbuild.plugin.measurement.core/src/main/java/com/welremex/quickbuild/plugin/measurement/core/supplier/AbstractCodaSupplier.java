/*
 * Base for suppliers that take their numbers from Metrics-library registries. It supplies a
 * predicate that selects the metrics registered for one class, the node address to use as the
 * source, and empty visitor callbacks for each metric kind. A Context carries the timestamp,
 * source and output list through a visit.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.base.Objects;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metered;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricProcessor;
import com.yammer.metrics.core.Timer;

import java.util.List;

public abstract class AbstractCodaSupplier implements MeasurementSupplier, MetricProcessor<AbstractCodaSupplier.Context> {

    /**
     * Non-static inner class, so creating one needs an enclosing supplier; its fields start as 0
     * and null until they are set.
     */
    public class Context {
        public long timestamp;
        public String source;
        public List<MeasurementData> measurements;
    }

    protected abstract Class<?> getMeasurementClass();

    /**
     * Matches when group + "." + type equals the fully qualified name of getMeasurementClass();
     * for example, group com.example with type Foo matches class com.example.Foo.
     */
    protected final MetricPredicate predicate = new MetricPredicate() {

        @Override
        public boolean matches(MetricName name, Metric metric) {
            return Objects.equal(name.getGroup() + "." + name.getType(), getMeasurementClass().getName());
        }

    };

    protected final String serverId;

    /**
     * Reads the server node address once, at construction, so the grid instance must already be
     * set up when a subclass is created.
     */
    protected AbstractCodaSupplier() {
        this.serverId = Grid.instance.getServerNode().getAddress();
    }

    /**
     * Each callback is empty, so any metric kind a subclass does not override is skipped during a
     * visit.
     */
    @Override
    public void processMeter(MetricName name, Metered meter, Context context)
            throws Exception {
    }

    @Override
    public void processCounter(MetricName name, Counter counter, Context context)
            throws Exception {
    }

    @Override
    public void processHistogram(MetricName name, Histogram histogram,
            Context context) throws Exception {
    }

    @Override
    public void processTimer(MetricName name, Timer timer, Context context)
            throws Exception {
    }

    @Override
    public void processGauge(MetricName name, Gauge<?> gauge, Context context)
            throws Exception {
    }
}
