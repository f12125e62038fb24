/*
 * Renders one metric as an Ajax link whose label is the metric's full name and whose CSS classes
 * follow the selection state. Subclasses supply the link and the selection test. The link's class
 * and the icon's class are read through models each time the panel renders, so a repaint after the
 * selection changes shows the new state without rebuilding the panel.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;

import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public abstract class MetricLinkPanel extends Panel {
	
	private final MetricMeta meta;
	
	public MetricLinkPanel(String id, MetricMeta meta) {
		super(id);
		this.meta = meta;
	}

	/**
	 * Subclasses build the clickable link under the given id, which must be "link" to match the
	 * markup. Their click handler decides what selecting the metric does.
	 */
	protected abstract AjaxLink<?> createLink(String linkId);
	
	protected abstract boolean isSelected();
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		AjaxLink<?> item = createLink("link");
		add(item);
		// The model is read at render time, so the link gains "selected" only while isSelected()
		// returns true; otherwise an empty string is appended.
		item.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return isSelected()?"selected":"";
			}
			
		}));
		
		WebMarkupContainer icon = new WebMarkupContainer("icon");
		item.add(icon);
		// The icon swaps between two CSS classes using the same selection test, so it stays in
		// step with the link's own class.
		icon.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return isSelected()?"icon-ok":"icon-null";
			}
			
		}));
		
		item.add(new Label("label", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				
				return meta.getFullName();
			}
			
		}));
	}
			
}
