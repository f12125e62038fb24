/*
 * Puts a non-expandable text input, a tree-icon trigger and a required marker in one wrapper. The
 * trigger opens a popup ConfigurationChooser rooted at the root configuration. Each select link in
 * the chooser is plain markup whose onclick script writes the configuration's path into the input,
 * fires the input's change event and hides the popup. The path therefore travels through the
 * input's own change handling and not through a server-side link.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.InternalImage;
import com.welremex.quickbuild.web.component.configuration.ConfigurationChooser;
import com.welremex.quickbuild.web.component.treetable.TreeState;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * Text input holding one configuration path, with a tree chooser that puts the path of the
 * clicked configuration into the input.
 */
@SuppressWarnings("serial")
public class ConfigurationPathEditor extends TypeEditor {

	@SuppressWarnings("rawtypes")
	public ConfigurationPathEditor(String id, Class beanClass, final EditContext.EditableProperty property) {
		super(id, beanClass, property);

		WebMarkupContainer wrapper = new WebMarkupContainer("wrapper");
		add(wrapper);
		
		final TextInput input = new TextInput("input", getStringValueModel(), false);
		input.setExpandable(false);
		input.add(new PropertyChangeBehavior("onchange"));
		// The chooser's onclick script finds the input by this markup id.
		input.setOutputMarkupId(true);
		wrapper.add(input);
		
		final InternalImage trigger = new InternalImage("trigger", "/images/tree.gif");
		trigger.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				return new ConfigurationChooser(componentId, Configuration.ROOT_ID, true, new TreeState() {

					// Expansion state is read from and written to the session's chooser state, so
					// the tree reopens the way the user left it.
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
						// The path is escaped for a single-quoted JavaScript string that sits
						// inside an HTML attribute. Escaped double quotes and ampersands become
						// \x22 and \x26, so they can neither end the attribute nor start an
						// entity; for example "a&b" is written as "a\x26b".
						final String escapedPathName = StringEscapeUtils.escapeJavaScript(configuration.getPathName())
								.replace("\\\"", "\\x22").replace("&", "\\x26");
						return new WebMarkupContainer(id) {
							
							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);
								// The change event lets editors depending on this property update.
								tag.put("onclick", "var input = document.getElementById('" + input.getMarkupId() + "'); "
										+ "input.value='" + escapedPathName + "'; $(input).change(); "
										+ "qbPopup.hide('" + trigger.getMarkupId() + "'); return false;");
								// The element is a plain container rather than a link, so the
								// pointer cursor is set explicitly to show that it can be clicked.
								tag.put("style", "cursor:pointer;");
							}
							
						};
					}
					
				};
			}
			
		});
		wrapper.add(trigger);
		
		wrapper.add(new WebMarkupContainer("required") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(isRequired());
			}
			
		});
	}

}
