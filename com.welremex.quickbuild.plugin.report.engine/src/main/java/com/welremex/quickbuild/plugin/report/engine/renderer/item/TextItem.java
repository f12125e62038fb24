/*
 * Report item that works out a text value and hands display to TextItemPanel. getText chooses the
 * text: a non-empty text setting is returned as is, and otherwise the value expression is either
 * interpolated by the script engine or left to the inherited lookup. The other settings only shape
 * how the panel shows that text.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class TextItem extends RendererItem {

	/**
	 * The panel shows prefix and suffix only when the item's text is non-empty, and an empty
	 * prefix or suffix becomes a hidden label.
	 */
	@Alias
	private String prefix;
	
	@Alias
	private String suffix;
	
	/**
	 * Defaults to true. In multiline mode the panel HTML-escapes the value before wrapping and
	 * then turns label escaping off.
	 */
	@Alias
	private boolean escaped = true;
	
	/**
	 * When set, the text is lower-cased with spaces turned into hyphens and added as a CSS class,
	 * so "Build Failed" adds "build-failed".
	 */
	@Alias
	private boolean valueAsCss = false;
	
	@Alias
	private boolean multiline = false;
	
	/**
	 * With 0, single-line text is not wrapped. Multiline text is always wrapped as HTML using this
	 * length.
	 */
	@Alias
	private int wrapLength = 0;
	
	@Alias(name="text")
	private String textExpression;
	
	public TextItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "TEXT";
	}

	/**
	 * Only an empty text setting lets the value expression decide the result.
	 */
	@Override
	public String getText(ItemContext context) {
		if (Strings.isNullOrEmpty(textExpression)) {
			if (!interpolate) {
				// special handling for the value expression
				return super.getText(context);
			} else {
				ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
				Map<String, Object> expressionContext = buildExpressionContext(context);
				return engine.interpolate(getValueExpression(), expressionContext);
			}
		}
		return textExpression;
	}
	
	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new TextItemPanel(id, this, model);
	}

	public boolean isEscaped() {
		return escaped;
	}

	public void setEscaped(boolean escaped) {
		this.escaped = escaped;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean isValueAsCss() {
		return valueAsCss;
	}

	public void setValueAsCss(boolean valueAsCss) {
		this.valueAsCss = valueAsCss;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	public int getWrapLength() {
		return wrapLength;
	}

	public void setWrapLength(int wrapLength) {
		this.wrapLength = wrapLength;
	}

	public String getTextExpression() {
		return textExpression;
	}

	public void setTextExpression(String textExpression) {
		this.textExpression = textExpression;
	}
	
}
