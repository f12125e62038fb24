/*
 * Supplies menu entries for the measurement pages: plain text labels, separators, and abstract
 * metric entries whose click handling subclasses supply through onSelect. Each item builds its
 * Wicket component only when render is called with the id the menu assigns. The static factories
 * cover the common label and separator cases.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.report.engine.web.AjaxTextLink;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class MenuItems {
	
	/**
	 * Renders its model as a plain Label, so a model whose value changes shows the new text on the
	 * next render.
	 */
	public static class LabelMenuItem extends MenuItem {

		private static final long serialVersionUID = 1L;

		final IModel<String> label;
		
		public LabelMenuItem(IModel<String> label) {
			this.label = label;
		}
		
		@Override
		public Component render(String componentId) {
			return new Label(componentId, label);
		}
		
	}
	
	public static class SeparatorItem extends MenuItem {

		private static final long serialVersionUID = 1L;

		@Override
		public Component render(String componentId) {
			// The component itself is never shown; the item is marked only by the CSS class
			// returned below.
			return new WebMarkupContainer(componentId).setVisibilityAllowed(false);
		}

		@Override
		public String getCssClass() {
			return "separator";
		}
	}

	public static abstract class MetricMenuItem extends MenuItem {

		private static final long serialVersionUID = 1L;

		final String metricName;

		public MetricMenuItem(String metricName) {
			this.metricName = metricName;
		}

		@Override
		public Component render(String componentId) {
			// The display name is looked up in the registry on every render rather than stored, so
			// the link text follows whatever meta is registered for metricName at that time.
			MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);

			return new AjaxTextLink(componentId, meta.getDisplayName()) {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					MetricMenuItem.this.onSelect(target);
				}

			};
		}

		public String getMetricName() {
			return metricName;
		}

		protected abstract void onSelect(AjaxRequestTarget target);

	}

	public static MenuItem labelItem(String label) {
		// A fixed string is wrapped in a static model, so its text stays the same after creation.
		return new LabelMenuItem(Model.of(label));
	}

	public static MenuItem labelItem(IModel<String> label) {
		return new LabelMenuItem(label);
	}

	public static MenuItem separator() {
		return new SeparatorItem();
	}

}
