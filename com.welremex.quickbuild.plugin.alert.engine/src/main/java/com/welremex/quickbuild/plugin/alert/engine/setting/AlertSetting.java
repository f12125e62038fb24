package com.welremex.quickbuild.plugin.alert.engine.setting;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.alert.engine.AlertEnginePlugin;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.io.Serializable;
import java.util.List;

/**
 * The alert definitions, kept as the setting of the alert engine plugin.
 */
public class AlertSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AlertDefinition> definitions = Lists.newArrayList();

	public static AlertSetting get() {
		return get(true);
	}

	/**
	 * @param interpolated
	 * 		false to get the stored values as they are, e.g. to edit and save them
	 */
	public static AlertSetting get(boolean interpolated) {
		return (AlertSetting) PluginSettingHelper.getSetting(AlertEnginePlugin.class, interpolated);
	}

	public void save() {
		PluginSettingHelper.saveSetting(AlertEnginePlugin.class, this);
	}

	public List<AlertDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(List<AlertDefinition> definitions) {
		this.definitions = definitions;
	}

	/**
	 * The definition of the name, ignoring case; null if there is none.
	 */
	public AlertDefinition getDefinition(String name) {
		int index = getDefintionIndex(name);
		return index < 0 ? null : definitions.get(index);
	}

	/**
	 * Position of the definition of the name, ignoring case; -1 if there is none.
	 */
	public int getDefintionIndex(String name) {
		for (int i = 0; i < definitions.size(); i++) {
			String each = definitions.get(i).getName();
			if (each != null && each.equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/**
	 * Replaces the definition at the index, or adds it at the end when the index is negative.
	 */
	public void updateDefinition(AlertDefinition definition, int index) {
		if (index < 0)
			definitions.add(definition);
		else
			definitions.set(index, definition);
	}

	public void removeDefinition(AlertDefinition definition) {
		int index = getDefintionIndex(definition.getName());
		if (index >= 0)
			definitions.remove(index);
	}

}
