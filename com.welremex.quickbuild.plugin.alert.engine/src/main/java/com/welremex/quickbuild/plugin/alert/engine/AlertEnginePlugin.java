package com.welremex.quickbuild.plugin.alert.engine;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertDefinitionPanel;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertSetting;
import com.welremex.quickbuild.plugin.alert.engine.web.AlertPanel;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.page.grid.GridTabContribution;

import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * The alert engine: keeps the alert definitions as its setting, and shows the fired alerts and
 * the definitions as tabs of the grid page, next to the measurement tabs. Conditions are
 * evaluated and their editors supplied by the plugins measuring the nodes.
 */
public class AlertEnginePlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new GridTabContribution() {

					private static final long serialVersionUID = 1L;

					@Override
					public List<Tab> getTabs() {
						return ImmutableList.<Tab>of(
								new Tab("alerts", "Alerts") {

									private static final long serialVersionUID = 1L;

									@Override
									public Panel getPanel(String panelId, Map<String, String> params) {
										return new AlertPanel(panelId);
									}
								}, 
								new Tab("alert_definitions", "Alert Definitions") {

									private static final long serialVersionUID = 1L;

									@Override
									public Panel getPanel(String panelId, Map<String, String> params) {
										return new AlertDefinitionPanel(panelId);
									}
								});
					}
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		return AlertSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.MEASUREMENT;
	}

}
