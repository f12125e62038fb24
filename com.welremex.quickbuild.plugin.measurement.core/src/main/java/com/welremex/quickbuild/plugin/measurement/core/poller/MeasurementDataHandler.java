/*
 * Turns each list of measurements received from the event bus into a NodeMeasurementReport for
 * this node, attaches any alerts, and posts the report back to the same bus. Alerts come from the
 * enabled alert definitions whose node matcher accepts the local node. Only definitions with
 * metric conditions are checked. One AlertEventBuffer per definition name is kept across calls in
 * a concurrent map. Each call appends a MATCH or UNMATCH event to it, and the definition's firing
 * strategy reads the buffer to decide whether to raise an alert. Buffers whose definition has
 * disappeared are dropped on the next evaluation.
 */
package com.welremex.quickbuild.plugin.measurement.core.poller;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.condition.AlertCondition;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertDefinition;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertSetting;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertEvent;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertEventBuffer;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertFiringStrategy;
import com.welremex.quickbuild.plugin.measurement.core.alert.condition.MetricCondition;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MeasurementDataHandler {

    private Map<String, AlertEventBuffer> buffers = Maps.newConcurrentMap();
    
    private final EventBus eventBus;
    
    private final String nodeId;
    
    @Inject
    MeasurementDataHandler(EventBus eventBus, @NodeId String nodeId) {
    	this.eventBus = eventBus;
    	this.nodeId = nodeId;
    }
    
    @Subscribe
    public void onReceivedMeasurements(List<MeasurementData> measurements) {
    	// ImmutableList.copyOf throws NullPointerException for a null list or a null element, so
    	// no report is posted in that case.
    	List<Alert> alerts = evaluteAlerts(ImmutableList.copyOf(measurements));
    	NodeMeasurementReport report = new NodeMeasurementReport(nodeId, measurements);
    	report.setAlerts(alerts);
    	eventBus.post(report);
    }
    
    /**
     * Returns an empty list without touching any buffer when there are no measurements or no
     * applicable definitions.
     */
    private List<Alert> evaluteAlerts(List<MeasurementData> list) {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
				
		GridNode node = Grid.instance.getLocalNode();
		List<AlertDefinition> definitions = getAlertDefinitions();
		
		if (definitions.isEmpty()) {
			return Collections.emptyList();
		}
		
		// free buffers of definitions that no longer apply
		if (!buffers.isEmpty()) {
			Set<String> set = Sets.newHashSet();
			// Keys are matched against definition names ignoring case, and stale keys are
			// collected first and removed only after the scan.
			for (String key : buffers.keySet()) {
				boolean found = false;
				for (AlertDefinition each : definitions) {
					if (each.getName().equalsIgnoreCase(key)) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					set.add(key);
				}
			}
			
			for (String each : set) buffers.remove(each);
		}
		

		List<Alert> alerts = Lists.newArrayList();
		for (AlertDefinition each : definitions) {
			AlertCondition<?,?> condition = each.getCondition();
			// Definitions with non-metric conditions are skipped and never get a buffer.
			if (!(condition instanceof MetricCondition)) continue;
			
			MetricCondition cond = (MetricCondition) condition;
			
			List<MeasurementData> violated = cond.apply(list);
			
			AlertEventBuffer eventBuffer = buffers.get(each.getName());
			if (eventBuffer == null) {
				eventBuffer = new AlertEventBuffer();
				buffers.put(each.getName(), eventBuffer);
			}

			// Records exactly one event per metric definition per call: MATCH when any measurement
			// violates the condition, UNMATCH otherwise. The event is filled between next() and
			// publish().
			long cur = eventBuffer.next();
			AlertEvent e = eventBuffer.get(cur);
			e.setEventType(violated.isEmpty() ? AlertEvent.EventType.UNMATCH : AlertEvent.EventType.MATCH);
			eventBuffer.publish(cur);
			
			AlertFiringStrategy strategy = each.getFiringStrategy();
			if (strategy.satisfies(eventBuffer)) {
				// The message lists each violating measurement as full name=formatted value,
				// joined by commas, e.g. A :: B=1, A :: C=2.
				List<String> values = Lists.newArrayList();
				for (MeasurementData v : violated) {
					MetricMeta meta = MetricMeta.fromFullName(v.getMetricName());
					values.add(meta.getFullName() + "=" + meta.getDataType().asString(v.getValue()));
				}
				
				Alert alert = new Alert();
				alert.setPriority(each.getPriority());
				alert.setSubject(each.getName());
				alert.setTrigger(node.getAddress());
				alert.setAlertMessage(Joiner.on(", ").join(values));
				alert.setCategory(Alert.AlertCategory.METRIC);
				alerts.add(alert);
				
				eventBuffer.resetLastN(strategy.getCheckCount());
			}
		}
		
		return alerts;
    }
    
    /**
     * A null setting gives no definitions.
     */
    private List<AlertDefinition> getAlertDefinitions() {
        AlertSetting setting = AlertSetting.get();
        if (setting == null) {
        	return Collections.emptyList();
        }

        List<AlertDefinition> conditions = setting.getDefinitions();
        
        List<AlertDefinition> result = Lists.newArrayList();
        for (AlertDefinition each : conditions) {
            if (each.isEnabled() && each.getNodeMatcher().matches(Grid.instance.getLocalNode())) {
            	result.add(each);
            }
        }
        return result;
    }
	
}
