/*
 * Returns the item's stored expression string as both value and text, without using the item
 * context at all.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

/**
 * A text item whose value is shown literally, never looked up or evaluated.
 */
public class StaticTextItem extends TextItem {

	private static final long serialVersionUID = 1L;

	public StaticTextItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "STATIC_TEXT";
	}

	@Override
	public Object getValue(ItemContext context) {
		return getValueExpression();
	}

	@Override
	public String getText(ItemContext context) {
		String text = getValueExpression();
		// Unlike getValue, which returns null when no expression is set, this maps null to an
		// empty string.
		return text == null ? "" : text;
	}

}
