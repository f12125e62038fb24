/*
 * Holds the measurement plugin's settings: a master switch, the disk paths to monitor, and one
 * on/off flag for each metric category, with every flag defaulting to true. Instances are read
 * through get, which asks the plugin setting helper for the object stored under the measurement
 * plugin class, and are written back with save. Each supplier's get reads its flag this way on
 * every call. migrate1 brings older stored documents up to date by adding any missing flag
 * elements with the value true, so absent fields end up enabled, just as the field initializers
 * make them.
 */
package com.welremex.quickbuild.plugin.measurement.core.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.measurement.core.MeasurementPlugin;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.io.Serializable;
import java.util.Stack;

import org.dom4j.Element;

public class PluginSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as null; this class stores the string exactly as given and does no parsing or
	 * checking of the patterns.
	 */
	private String monitoringPaths;
	
	/**
	 * Master switch for collecting from the node; the per-category flags below are separate
	 * fields, and nothing here combines them with this one.
	 */
	private boolean enabled = true;
	
	private boolean diskMeasurementsEnabled = true;
	
	private boolean cpuMeasurementsEnabled = true;
	
	private boolean buildMeasurementsEnabled = true;
	
	private boolean webMeasurementsEnabled = true;
	
	private boolean jvmMeasurementsEnabled = true;
	
	private boolean databaseMeasurementsEnabled = true;
	
	private boolean memoryMeasurementsEnabled = true;
	
	private boolean swapMeasurementsEnabled = true;
	
	private boolean networkMeasurementsEnabled = true;
	
	/**
	 * Shorthand for the interpolated form, which the suppliers' get methods use.
	 */
	public static PluginSetting get() {
		return get(true);
	}

	/**
	 * The helper looks the setting up by plugin class, and the cast assumes the object stored
	 * under MeasurementPlugin is a PluginSetting; pass false to get the values without
	 * interpolation.
	 */
	public static PluginSetting get(boolean interpolated) {
		return (PluginSetting) PluginSettingHelper.getSetting(MeasurementPlugin.class, interpolated);
	}

	@Editable(order=100, name="Collecting Metrics?", description="Specifies whether collecting the metrics from node or not")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Editable(order=200, name="Monitor Disk", description="Specifies the pathes which you want to monitor the disk usage. "
			+ "Leave empty to just monitor the disk on which the storage directory defined. * to monitor all drives/partitions. "
			+ "You may also specify a Ant style path pattern, for example: C:/,D:/, don't forget the last slash for the drive/partition. "
			+ "Also, when specifying windows drive letter, please use uppercase."
			+ "Please refer to <a href=\"$docroot/File+Pattern+Reference\">File Pattern Reference</a> for details of valid file patterns.")
	@Scriptable
	public String getMonitoringPaths() {
		return monitoringPaths;
	}

	public void setMonitoringPaths(String monitoringPaths) {
		this.monitoringPaths = monitoringPaths;
	}

	@Editable(order=300, name="Collecting Disk Usage?", description="Enable or disable collecting disk usage")
	@Scriptable
	public boolean isDiskMeasurementsEnabled() {
		return diskMeasurementsEnabled;
	}

	public void setDiskMeasurementsEnabled(boolean diskMeasurementsEnabled) {
		this.diskMeasurementsEnabled = diskMeasurementsEnabled;
	}

	@Editable(order=400, name="Collecting CPU Usage?", description="Enable or disable collecting CPU usage")
	@Scriptable
	public boolean isCpuMeasurementsEnabled() {
		return cpuMeasurementsEnabled;
	}

	public void setCpuMeasurementsEnabled(boolean cpuMeasurementsEnabled) {
		this.cpuMeasurementsEnabled = cpuMeasurementsEnabled;
	}
	
	@Editable(order=500, name="Collecting Build Metrics?", description="Enable or disable collecting build metrics")
	@Scriptable
	public boolean isBuildMeasurementsEnabled() {
		return buildMeasurementsEnabled;
	}

	public void setBuildMeasurementsEnabled(boolean buildMeasurementsEnabled) {
		this.buildMeasurementsEnabled = buildMeasurementsEnabled;
	}

	@Editable(order=600, name="Collecting Web Metrics?", description="Enable or disable collecting web metrics")
	@Scriptable
	public boolean isWebMeasurementsEnabled() {
		return webMeasurementsEnabled;
	}

	public void setWebMeasurementsEnabled(boolean webMeasurementsEnabled) {
		this.webMeasurementsEnabled = webMeasurementsEnabled;
	}

	@Editable(order=700, name="Collecting JVM Metrics?", description="Enable or disable collecting JVM metrics")
	@Scriptable
	public boolean isJvmMeasurementsEnabled() {
		return jvmMeasurementsEnabled;
	}

	public void setJvmMeasurementsEnabled(boolean jvmMeasurementsEnabled) {
		this.jvmMeasurementsEnabled = jvmMeasurementsEnabled;
	}

	@Editable(order=800, name="Collecting Database Connection Usage?", description="Enable or disable collecting database connection usage")
	@Scriptable
	public boolean isDatabaseMeasurementsEnabled() {
		return databaseMeasurementsEnabled;
	}

	public void setDatabaseMeasurementsEnabled(boolean databaseMeasurementsEnabled) {
		this.databaseMeasurementsEnabled = databaseMeasurementsEnabled;
	}

	@Editable(order=900, name="Collecting Memory Usage?", description="Enable or disable collecting physical memory usage")
	@Scriptable
	public boolean isMemoryMeasurementsEnabled() {
		return memoryMeasurementsEnabled;
	}

	public void setMemoryMeasurementsEnabled(boolean memoryMeasurementsEnabled) {
		this.memoryMeasurementsEnabled = memoryMeasurementsEnabled;
	}

	@Editable(order=1100, name="Collecting SWAP Usage?", description="Enable or disable collecting swap usage")
	@Scriptable
	public boolean isSwapMeasurementsEnabled() {
		return swapMeasurementsEnabled;
	}

	public void setSwapMeasurementsEnabled(boolean swapMeasurementsEnabled) {
		this.swapMeasurementsEnabled = swapMeasurementsEnabled;
	}

	@Editable(order=1200, name="Collecting Network Metrics?", description="Enable or disable collecting network metrics")
	@Scriptable
	public boolean isNetworkMeasurementsEnabled() {
		return networkMeasurementsEnabled;
	}

	public void setNetworkMeasurementsEnabled(boolean networkMeasurementsEnabled) {
		this.networkMeasurementsEnabled = networkMeasurementsEnabled;
	}
	
	/**
	 * Stores this object under the same plugin-class key that get reads, so a later get returns
	 * these values.
	 */
	public void save() {
		PluginSettingHelper.saveSetting(MeasurementPlugin.class, this);
	}
	
	/**
	 * Adds a child element with the given text only when root has no child of that name. An
	 * existing element, even one holding false, is left unchanged, so calling this twice with the
	 * same name adds only one element.
	 */
	private void updateElementValue(Element root, String fieldName, String value) {
		Element e = root.element(fieldName);
		if (e == null) {
			e = root.addElement(fieldName);
			e.setText(value);
		}
	}
	
	/**
	 * Migration step for a stored setting document: for each of the nine category flags, it
	 * inserts an element set to true when the document lacks one. Example: a document holding only
	 * enabled and monitoringPaths gains nine elements, all true, while one that already holds
	 * cpuMeasurementsEnabled=false keeps false for CPU and gains the other eight. The versions
	 * stack is not read.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element root = dom.getRootElement();
		updateElementValue(root, "diskMeasurementsEnabled", "true");
		updateElementValue(root, "cpuMeasurementsEnabled", "true");
		updateElementValue(root, "buildMeasurementsEnabled", "true");
		updateElementValue(root, "webMeasurementsEnabled", "true");
		updateElementValue(root, "jvmMeasurementsEnabled", "true");
		updateElementValue(root, "databaseMeasurementsEnabled", "true");
		updateElementValue(root, "memoryMeasurementsEnabled", "true");
		updateElementValue(root, "swapMeasurementsEnabled", "true");
		updateElementValue(root, "networkMeasurementsEnabled", "true");
	}
}
