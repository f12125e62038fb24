/*
 * Lets the user pick up to three other configurations whose statistics are compared in the chart.
 * The form preloads one path editor per slot from the parent panel's stored comparison ids. Each
 * editor is backed by an EditContext that wraps a ConfigurationBean. On Ajax submit, the chart
 * option's comparison list is rebuilt from every slot that validates and holds a configuration. If
 * no slot failed, a ChartOptionChanged event is broadcast breadth-first from the parent panel;
 * otherwise only this panel is re-rendered.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.ChartOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQueryLinkDecorator;
import com.welremex.quickbuild.web.component.editor.ConfigurationPathEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.form.Form;

@SuppressWarnings("serial")
public class CompareOtherConfigurationPanel extends AbstractOptionPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of chooser slots; the form always builds this many editors, whatever the number of
	 * stored ids.
	 */
	private static final int MAX_CONFIGS = 3;
	
	public CompareOtherConfigurationPanel(String id, StatisticsPanel parentPanel) {
		super(id, parentPanel);
	}

	private class ComparisonForm extends Form {
		
		private static final long serialVersionUID = 1L;

		public ComparisonForm(String id) {
			super(id);
			
			List<Long> configs = parentPanel.getComparisonConfigs();
			
			// Slots past the stored ids stay null; with one stored id, the second and third
			// choosers start empty.
			final Configuration[] configurations = new Configuration[MAX_CONFIGS];
			for (int i=0; i<configs.size(); i++) { 
				Long config = configs.get(i);
				configurations[i] = Quickbuild.getInstance(ConfigurationManager.class).get(config);
			}
			
			final EditContext[] contexts = new EditContext[MAX_CONFIGS];
			
			for (int i=0; i<MAX_CONFIGS; i++) {
				// The editor binds to the bean's "configuration" property through the context, so
				// edits land in the context until update copies them out.
				contexts[i] = new EditContext(new ConfigurationBean(configurations[i]));
				add(new ConfigurationPathEditor("configChooser" + i, contexts[i].getBeanClass(), 
							contexts[i].getProperty("configuration")));
			}
			
			add(new AjaxButton("submit") {

				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					boolean hasError = false;
					// The list is emptied before the loop, so it ends up holding only the slots
					// that passed validation, even when another slot failed.
					parentPanel.getChartOption().getComparisonConfigs().clear();
					for (int i=0; i<MAX_CONFIGS; i++) {
						EditContext context = contexts[i];
						context.validate(false);
						if (context.hasError()) {
							hasError = true;
						} else {
							// A fresh bean receives each slot's value; an empty chooser gives a
							// null configuration and is skipped, so blank slots drop out of the
							// comparison.
							ConfigurationBean bean = new ConfigurationBean();
							context.update(bean);
							Configuration configuration = bean.getConfiguration();
							if (configuration != null) {
								parentPanel.getChartOption().getComparisonConfigs().add(
										configuration.getId());
							}
						}
					}
					if (!hasError) {
						// Only a fully valid submit notifies the other option panels under the
						// parent; on error the re-render shows the editors' messages instead.
						send(parentPanel, Broadcast.BREADTH, new ChartOptionChanged(target));
					} else {
						target.add(CompareOtherConfigurationPanel.this);
					}
				}

				@Override
				protected IAjaxCallDecorator getAjaxCallDecorator() {
					// Client script run with the Ajax call: it hides the graph form and clears the
					// current marker on the options tab.
					String decorator = String.format("$('#graph_form').hide(); $('#graphTabOptions').removeClass('current');");
					return new JQueryLinkDecorator(decorator);
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				}
				
			});
		}
	}
	
	public static class ConfigurationBean {
		private Configuration configuration;
		
		public ConfigurationBean() {}
		
		public ConfigurationBean(Configuration config) {
			configuration = config;
		}
		
		@Editable
		public Configuration getConfiguration() {
			return configuration;
		}

		public void setConfiguration(Configuration configuration) {
			this.configuration = configuration;
		}
		
	}
	
	/**
	 * Any ChartOptionChanged payload reaching this panel adds it to that event's Ajax target, so
	 * it re-renders with the new comparison list.
	 */
	@Override
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof ChartOptionChanged) {
			((ChartOptionChanged)sink.getPayload()).getTarget().add(this);
		}
	}
	
	@Override
	protected Form createForm(String id) {
		return new ComparisonForm(id); 
	}

}
