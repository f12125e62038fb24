/*
 * Text form component that starts as an input tag and becomes a textarea once its value contains a
 * newline or more than one row is set, adding expand or expandable CSS classes when expansion is
 * allowed. Script inputs also call onScriptEditorDomReady on page load unless the system setting
 * disables script syntax highlighting.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.CacheManager;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.form.AbstractTextComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

@SuppressWarnings("serial")
public class TextInput<T> extends AbstractTextComponent<T> {
	
	private static final int ROW_HEIGHT = 18;
	
	private static final int MAX_ROWS = 25;
	
	private int rows = 1;
	
	private boolean expandable = true;
	
	private boolean isScriptInput = false;

	public TextInput(String id, IModel<T> model, boolean isScriptInput) {
		super(id, model);
		this.isScriptInput = isScriptInput;

		setOutputMarkupId(true);
	}
	
	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		
		if (isScriptInput && !CacheManager.instance.getSystemSetting().isDisableScriptSyntaxHighlight()) {
			String script = String.format("onScriptEditorDomReady('%s');", getMarkupId());
			response.renderOnLoadJavaScript(script);
		}
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);

		checkComponentTag(tag, "input");
		
		String cssClasses = tag.getAttribute("class");
		if (cssClasses == null)
			cssClasses = "";
		
		// Regular input tag can be rendered only when it is single line. 
		// But we can still make it expandable to a text area if there 
		// are multiple lines
		if (getValue().indexOf('\n') != -1 || rows>1) {
			if (expandable) {
				cssClasses += " expand";
				tag.put("class", cssClasses);
				
				String style = tag.getAttribute("style");
				if (style == null)
					style = "";
				style = style.trim();
				// A trailing semicolon keeps the appended heights as separate declarations.
				if (!style.endsWith(";"))
					style += ";";
				
				tag.put("style", style + "min-height:" + rows*ROW_HEIGHT 
						+ "px; max-height:" + MAX_ROWS*ROW_HEIGHT + "px;");
			}
			tag.setName("textarea");
			tag.remove("type");
		} else {
			// the model's value comes escaped, and the tag escapes its attributes once more
			String value = getValue();
			if (!hasRawInput() && getEscapeModelStrings())
				value = Strings.unescapeMarkup(value).toString();
			tag.put("value", value);
			
			if (expandable) {
				cssClasses += " expandable";
				tag.put("class", cssClasses);
			}
		}
	}

	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		// Uses the same test as onComponentTag, so the body is filled exactly when the tag became
		// a textarea.
		if (getValue().indexOf('\n') != -1|| rows>1) {
			replaceComponentTagBody(markupStream, openTag, getValue());
		} else {
			super.onComponentTagBody(markupStream, openTag);
		}
	}	
}
