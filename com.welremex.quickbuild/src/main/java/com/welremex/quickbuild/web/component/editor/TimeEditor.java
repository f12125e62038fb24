/*
 * Edits a time-of-day string property with a text field that flatpickr turns into a time-only
 * picker on page load, beside a required marker and with an 8px right margin inside a list editor;
 * changes post through PropertyChangeBehavior.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.TextField;

@SuppressWarnings("serial")
public class TimeEditor extends TypeEditor {

	private TextField<?> input;
	
	public TimeEditor(String id, Class<?> beanClass, EditableProperty property) {
		super(id, beanClass, property);
		
		WebMarkupContainer wrapper = new WebMarkupContainer("wrapper") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				if (findParent(ListPropertyEditor.class) != null)
					tag.put("style", "margin-right:8px;");
			}
			
		};
		
		add(wrapper);
		
		wrapper.add(new WebMarkupContainer("required") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(isRequired());
			}
			
		});
		
		input = new TextField<String>("input", getStringValueModel());
		// The markup id lets the flatpickr selector in renderHead find this field.
		input.setOutputMarkupId(true);
		input.add(new PropertyChangeBehavior("onchange"));
		
		wrapper.add(input);
	}
	
	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		// renderHead runs after construction, so input is already set.
		String script = String.format("flatpickr('#%s', {noCalendar: true, enableTime: true});", input.getMarkupId());
		response.renderOnLoadJavaScript(script);
	}
	
}
