package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class TextItemPanel extends Panel {
	
	final TextItem item;

	public TextItemPanel(String id, TextItem item, IModel<ItemContext> model) {
		super(id, model);
		this.item = item;
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();

		ItemContext context = getContext();
		String text = item.getText(context);		

		// Prefix and suffix are shown only when the value text is non-empty, so they never
		// surround nothing. createValueItem calls getText again on its own.
		add(createLabel("prefix", item.getPrefix(), item.isEscaped()).
				setRenderBodyOnly(true).
				setVisible(!StringUtils.isEmpty(text)));
		add(createLabel("suffix", item.getSuffix(), item.isEscaped()).
				setRenderBodyOnly(true).
				setVisible(!StringUtils.isEmpty(text)));
		
		Component c = createValueItem("value");
		add(c);
	}
	
	/**
	 * Get the context for this item panel. Sub-class may provide 
	 * different item context implementation to support more complex data.
	 * 
	 * @return item context
	 */
	@SuppressWarnings("unchecked")
	protected ItemContext getContext() {
		return (ItemContext) getDefaultModelObject();
	}
	
	/**
	 * Create the component for displaying text.  Sub-class may provide
	 * different component types to support more dynamic components. 
	 * 
	 * @param id
	 * 			the component ID in mark up
	 * @return
	 * 			the item component for displaying text
	 */
	protected Component createValueItem(String id) {
		ItemContext context = getContext();
		String text = item.getText(context);
		Label label = createLabel(id, text, item.isEscaped());
		afterComponentCreated(label, context, text);
		return label;
	}
	
	/**
	 * A template method for sub-class to add more customization to label to be displayed.
	 * 
	 * @param label
	 * 			the text label
	 * @param context
	 * 			the item context object to keep the data
	 * @param text
	 * 			the queried text to be displayed
	 */
	protected void afterComponentCreated(Component label, ItemContext context, String text) {
		String color = item.getColor(context);
		if (!StringUtils.isEmpty(color)) {
			// Appends to any existing style, separated by ";", instead of replacing it.
			label.add(new AttributeAppender("style", Model.of("color:" + color), ";"));
		}
		
		if (!StringUtils.isEmpty(item.getCss())) {
			label.add(new AttributeAppender("class", Model.of(item.getCss()), " "));
		}
		
		// Turns the text into a CSS class name, for example "Build Failed" becomes "build-failed".
		// This needs a non-null text.
		if (item.isValueAsCss()) { 
			String css = text.toLowerCase().replaceAll(" ", "-");
			label.add(new AttributeAppender("class", Model.of(css), " "));
		}
		
		// Set only when a tooltip is configured. The evaluated tooltip replaces any existing title
		// attribute.
		if (!StringUtils.isEmpty(item.getTooltip())) {
			label.add(new AttributeModifier("title", Model.of(item.getTooltip(context))));
		}
	}
	
	/**
	 * A shortcut method to create the label to show text.
	 * 
	 * @param id
	 * 			the ID in markup
	 * @param value
	 * 			the value to be shown
	 * @param escaped
	 * 			should HTML characters be escaped
	 * @return
	 * 			the label
	 */
	protected Label createLabel(String id, String value, boolean escaped) {
		// An empty or null value still yields a label, so the markup id keeps a component, but the
		// label is hidden.
		if (StringUtils.isEmpty(value)) {
			Label label = new Label(id, "");
			label.setVisible(false);
			return label;
		}
		
		String text = value;
		int wrapLength = item.getWrapLength();
		// In multiline mode, escaping happens here before wrapping because the wrapped result
		// contains HTML line markup. The label must then not escape again. Otherwise Wicket
		// escapes according to the flag.
		if (item.isMultiline()) {
			String source = escaped ? StringEscapeUtils.escapeHtml(value) : value;
			text = ReportUtils.wrapAsHtmlMultiline(source, wrapLength);
		} else if (wrapLength > 0) {
			text = ReportUtils.wrapText(value, wrapLength);
		}
		
		Label label = new Label(id, text);
		if (item.isMultiline())
			label.setEscapeModelStrings(false);
		else
			label.setEscapeModelStrings(escaped);
		return label;
	}

	public TextItem getItem() {
		return item;
	}
	
}
