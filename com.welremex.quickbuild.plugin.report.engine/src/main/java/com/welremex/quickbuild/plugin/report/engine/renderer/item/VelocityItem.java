/*
 * Text item whose text is a Velocity template rendered against the item's expression context.
 * createComponent bypasses TextItemPanel, so prefix, suffix, wrapping and colour settings are not
 * applied. The template output is inserted as markup without escaping.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.util.VelocityUtils;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class VelocityItem extends TextItem {

	@Alias
	private String template;
	
	public VelocityItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "VELOCITY";
	}

	/**
	 * The template replaces both the text setting and the value expression used by the parent
	 * class.
	 */
	@Override
	public String getText(ItemContext context) {
		Map<String, Object> map = buildExpressionContext(context);
		return VelocityUtils.evalTemplate(getTemplate(), map);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		return new Label(id, getText(context)).setEscapeModelStrings(false);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
