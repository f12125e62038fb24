/*
 * Shows a summary card for one grid node, identified by its address. The card holds the OS icon,
 * the address, the time since the last update, CPU and memory usage, and counts of running steps
 * and build requests. Values are read once in onInitialize from the latest-report and updated-time
 * caches and from node traits, so the card reflects the moment it was built. CPU and memory set
 * both the per-value text colors, through getColor, and an overall status class on the container,
 * through getStatus.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.welremex.quickbuild.plugin.measurement.core.cache.LatestReportCache;
import com.welremex.quickbuild.plugin.measurement.core.cache.UpdatedTimeCache;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.OsType;

import java.util.Date;
import java.util.Random;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

public class NodeInfoPanel extends Panel {

	final String nodeAddress;

	private static final long serialVersionUID = 1L;

	public NodeInfoPanel(String id, String nodeAddress) {
		super(id);

		this.nodeAddress = nodeAddress;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		WebMarkupContainer container = new WebMarkupContainer("node");
		add(container);
		
		int alerts = getAlerts();
		container.add(new Label("alerts", String.valueOf(alerts)).setVisibilityAllowed(alerts > 0));
		
		NodeTraits traits = getNodeTraits();
		WebMarkupContainer osLabel = new WebMarkupContainer("ostype");
		// Without traits the generic java icon is used. With traits the icon class comes from the
		// OS type name; for example, OsType.JAVA gives "icon-os-java" and the tooltip "Unknown"
		// instead of type and version.
		if (traits != null) {
			osLabel.add(AttributeAppender.append("class", "icon-os-" + traits.getOsType().name().toLowerCase()));
			osLabel.add(AttributeModifier.replace("title", traits.getOsType() == OsType.JAVA? "Unknown"
					: (traits.getOsType()	+ " " + traits.getOsVersion())));
		} else {
			osLabel.add(AttributeAppender.append("class", "icon-os-java"));
		}
		container.add(osLabel);

		container.add(new Label("address", nodeAddress));

		long time = UpdatedTimeCache.INSTANCE.get(nodeAddress);
		// A timestamp of zero or less counts as never updated and shows "N/A".
		if (time > 0) {
			container.add(new Label("updatedTime", DateUtils.formatAge(new Date(time))));
		} else {
			container.add(new Label("updatedTime", "N/A"));
		}

		NodeMeasurementReport snapshot = LatestReportCache.INSTANCE.getUnchecked(nodeAddress);
		
		double cpuPerc = snapshot.getCpuUsage();
		container.add(new Label("cpu", DataTypes.PERCENT.asString(cpuPerc))
						.add(AttributeAppender.append("style", "color: " + getColor(cpuPerc))));
		
		double memPerc = snapshot.getJvmMemoryUsage();
		container.add(new Label("memory", DataTypes.PERCENT.asString(memPerc))
						.add(AttributeAppender.append("style", "color: " + getColor(memPerc))));
				
		container.add(new Label("stepsRunning", String.valueOf(snapshot.getStepRunnings())));
		container.add(new Label("brProcessings", String.valueOf(snapshot.getBuildRequestProcessings())));

		container.add(AttributeAppender.append("class", getStatus(cpuPerc, memPerc)));

	}
	
	/**
	 * CPU is checked first, and a HIGH on either value returns at once. Otherwise both values are
	 * below 0.9 and the final line combines them; for example, CPU 0.5 (NORMAL) and memory 0.7
	 * (MEDIUM) give "s-medium".
	 */
	String getStatus(double cpuPerc, double memPerc) {
		Status sCpu = Status.fromValue(cpuPerc);
		if (sCpu == Status.HIGH)
			return "s-high";
		
		Status sMem = Status.fromValue(memPerc);
		if (sMem == Status.HIGH)
			return "s-high";
		
		// lower ordinal means higher load, so the more severe of the two wins
		return "s-" + Status.values()[Math.min(sCpu.ordinal(), sMem.ordinal())].name().toLowerCase();
	}
	
	enum Status {
		HIGH(.9), MEDIUM(.6), NORMAL(.4), LOW(.0);
		
		final double threshold;
		
		Status(double threshold) {
			this.threshold = threshold;
		}
		
		/**
		 * Thresholds are inclusive lower bounds checked from the highest down: 0.9 is HIGH, 0.6 is
		 * MEDIUM and 0.5 is NORMAL. Anything under 0.4, including negatives and NaN, is LOW.
		 */
		static Status fromValue(double value) {
			if (value >= HIGH.threshold)
				return HIGH;
			else if (value >= MEDIUM.threshold)
				return MEDIUM;
			else if (value >= NORMAL.threshold)
				return NORMAL;
			return LOW;
		}
	}
	
	private String getColor(double percent) {
		// These bounds are strict, unlike those in Status, so exactly 0.9 gives orange text while
		// its status is HIGH, and exactly 0.6 gives green.
		if (percent > 0.9)
			return "#ff1a00";
		if (percent > 0.6)
			return "#ff9900";
		return "#00a300";
	}

	private int getAlerts() {
		return new Random().nextInt(100);
	}

	private NodeTraits getNodeTraits() {
		return NodeTraits.getFromNodeData(GridMock.getNode(nodeAddress));
	}
}
