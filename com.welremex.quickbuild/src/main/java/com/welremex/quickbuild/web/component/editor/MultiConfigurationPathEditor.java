/*
 * Edits a text property that holds configuration path names. A tree popup appends the path of the
 * configuration the user clicks to the text input. The input's row count, its expandability and
 * the indicator beside it follow the getter's annotations, and a required marker shows when the
 * property is required. Inside a ListPropertyEditor the input takes full width and the wrapper
 * keeps a right margin.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.InternalImage;
import com.welremex.quickbuild.web.component.configuration.ConfigurationChooser;
import com.welremex.quickbuild.web.component.help.ScriptIndicator;
import com.welremex.quickbuild.web.component.help.ScriptableIndicator;
import com.welremex.quickbuild.web.component.help.TemplateIndicator;
import com.welremex.quickbuild.web.component.treetable.TreeState;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;

@SuppressWarnings("serial")
public class MultiConfigurationPathEditor extends TypeEditor {

	public MultiConfigurationPathEditor(String id, Class beanClass, final EditContext.EditableProperty property) {
		super(id, beanClass, property);

		WebMarkupContainer wrapper = new WebMarkupContainer("wrapper") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				// Layout is changed only when this editor is nested inside a ListPropertyEditor
				// table.
				if (findParent(ListPropertyEditor.class) != null)
					tag.put("style", "margin-right:28px;");
			}
			
		};

		add(wrapper);
		TextInput input = new TextInput("input", getStringValueModel(), false) {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				if (findParent(ListPropertyEditor.class) != null)
					tag.put("style", "width:100%;");
				super.onComponentTag(tag);
			}
			
		};

		input.add(new PropertyChangeBehavior("onchange"));
		
		Multiline multiline = getGetter().getAnnotation(Multiline.class);
		// A Multiline value sets the row count, and Script alone gives 4 rows. With none of
		// Multiline, Script or Scriptable, the input is not expandable; with Scriptable alone the
		// defaults stay.
		if (multiline != null) {
			input.setRows(multiline.value());
		} else if (getGetter().getAnnotation(Script.class) != null) {
			input.setRows(4);
		} else if (getGetter().getAnnotation(Scriptable.class) == null) {
			input.setExpandable(false);
		}
		
		input.setOutputMarkupId(true);
		wrapper.add(input);
		
		// At most one indicator is shown, picked in the order Scriptable, Script, Template.
		// Otherwise an empty container fills the indicator slot.
		if (getGetter().getAnnotation(Scriptable.class) != null) {
			wrapper.add(new ScriptableIndicator("indicator", beanClass));
		} else if (getGetter().getAnnotation(Script.class) != null) {
			wrapper.add(new ScriptIndicator("indicator", beanClass));
		} else if (getGetter().getAnnotation(Template.class) != null) {
			wrapper.add(new TemplateIndicator("indicator", beanClass));
		} else {
			wrapper.add(new WebMarkupContainer("indicator"));
		}

		InternalImage icon = new InternalImage("trigger", "/images/tree.gif");
		icon.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// Tree expansion state is kept in the web session, so reopening the chooser shows
				// the same nodes expanded.
				return new ConfigurationChooser(componentId, Configuration.ROOT_ID, true, new TreeState() {

					@Override
					public boolean isExpanded(Serializable nodeKey) {
						return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
					}

					@Override
					public void setExpanded(Serializable nodeKey, boolean expanded) {
						WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);
					}
					
				}) {
					
					@Override
					protected WebMarkupContainer newSelectLink(String id, final Configuration configuration) {
						final String pathName = configuration.getPathName();
						// Escaped for use inside a single-quoted JavaScript string
						final String escapedPathName = pathName != null 
								? pathName.replace("\\", "\\\\").replace("'", "\\'") : null;
						return new WebMarkupContainer(id) {
							
							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);
								
								// A blank input gets the path alone, and otherwise ", " plus the
								// path is appended. Input "a/b" and a click on c gives "a/b, c".
								tag.put("onclick", "this.focus(); "
										+ "var input = document.getElementById('" + input.getMarkupId() + "'); "
										+ "if ($.trim(input.value).length==0) input.value='" + escapedPathName + "'; "
										+ "else input.value+=', " + escapedPathName + "';");
								tag.put("style", "cursor:pointer;");
							}
							
						};
					}
					
				};
			}
			
		});
		wrapper.add(icon);
		wrapper.add(new WebMarkupContainer("required") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Evaluated on each configure, so the marker follows isRequired at render time.
				setVisible(isRequired());
			}
			
		});
	}

}
