/*
 * Renders a string property as a TextInput inside a wrapper that also holds a required marker and
 * a help indicator, with the getter's annotations deciding rows, expandability, script styling and
 * inheritance hints. Changes post over Ajax through PropertyChangeBehavior so dependent editors
 * can refresh.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.help.ScriptIndicator;
import com.welremex.quickbuild.web.component.help.ScriptableIndicator;
import com.welremex.quickbuild.web.component.help.TemplateIndicator;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;

@SuppressWarnings("serial")
public class StringEditor extends TypeEditor {

	public StringEditor(String id, Class beanClass, EditableProperty property) {
		super(id, beanClass, property);
		
		WebMarkupContainer wrapper = new WebMarkupContainer("wrapper") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				// Inside a list editor the wrapper gets an 8px right margin.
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
		
		if (getGetter().getAnnotation(Script.class) != null)
			wrapper.add(AttributeAppender.append("class", "script-editor"));
		
		TextInput input = new TextInput("input", getStringValueModel(), getGetter().getAnnotation(Script.class)!=null) {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);

				// Inheritable properties below the root configuration get the inherit class while
				// the value is null; the onfocus and onblur code is appended to any existing
				// handlers, dropping the class on focus and restoring it when the field is left
				// blank or whitespace.
				if (getGetter().getAnnotation(Inheritable.class) != null && !EditorHelper.isEditingRoot()) {
					if (property.getValue() == null) {
						String cssClasses = tag.getAttribute("class");
						if (cssClasses != null)
							cssClasses += " inherit";
						else
							cssClasses = "inherit";
						tag.put("class", cssClasses);
						if (getGetter().getAnnotation(Script.class) != null)
							tag.put("placeholder", "Inherit from parent configuration");
					}
					
					String onfocus = tag.getAttribute("onfocus");
					if (onfocus == null)
						onfocus = "";
					onfocus += "$(this).removeClass(\"inherit\");";
					
					tag.put("onfocus", onfocus);

					String onblur = tag.getAttribute("onblur");
					if (onblur == null)
						onblur = "";
					onblur += "if ($(this).val().trim().length==0) $(this).addClass(\"inherit\")";
					
					tag.put("onblur", onblur);
				}
			}
			
		};
		input.add(new PropertyChangeBehavior("onchange"));
		Multiline multiline = getGetter().getAnnotation(Multiline.class);

		// Rows come from Multiline, else 4 for Script; a getter with none of Multiline, Script or
		// Scriptable is marked not expandable.
		if (multiline != null)
			input.setRows(multiline.value());
		else if (getGetter().getAnnotation(Script.class) != null)
			input.setRows(4);
		else if (getGetter().getAnnotation(Scriptable.class) == null)
			input.setExpandable(false);
		
		input.setOutputMarkupId(true);
		
		wrapper.add(input);

		// The first match among Script, Template and Scriptable picks the indicator; otherwise an
		// empty container fills the slot, because Wicket needs a component for each id in the
		// markup.
		if (getGetter().getAnnotation(Script.class) != null) {
			wrapper.add(new ScriptIndicator("indicator", beanClass));
			wrapper.add(AttributeAppender.append("class", "scriptable"));
		} else if (getGetter().getAnnotation(Template.class) != null) {
			wrapper.add(new TemplateIndicator("indicator", beanClass));
			wrapper.add(AttributeAppender.append("class", "scriptable"));
		} else if (getGetter().getAnnotation(Scriptable.class) != null) {
			wrapper.add(new ScriptableIndicator("indicator", beanClass));
			wrapper.add(AttributeAppender.append("class", "scriptable"));
		} else {
			wrapper.add(new WebMarkupContainer("indicator"));
		}
	}
	
}
