/*
 * Shows an enum type's name and its constants as a comma-separated list, with the same "home" and
 * "back" Ajax links as ClassHelpPanel. The class must be an enum, since EnumSet.allOf requires
 * one; SimpleTypeFrag only opens this panel for enum types.
 */
package com.welremex.quickbuild.web.component.help;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class EnumHelpPanel extends Panel {
	
	public EnumHelpPanel(String id, final Class<?> clazz, final WebMarkupContainer home, final Component previous) {
		super(id);
		
		// Required so the panel can be re-rendered through Ajax when "back" restores it.
		setOutputMarkupId(true);
		
		add(new Label("className", clazz.getName()));
		
		add(new AjaxLink("home") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				EnumHelpPanel.this.replaceWith(home);
				target.add(home);
			}
			
		});
		
		add(new AjaxLink("back") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				EnumHelpPanel.this.replaceWith(previous);
				target.add(previous);
			}
			
		});
		
		add(new ListView<Enum>("constants", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				List<Enum<?>> enums = new ArrayList<Enum<?>>();
				for (Object each: EnumSet.allOf((Class) clazz))
					enums.add((Enum<?>) each);
				return enums;
			}
			
		}) {

			@Override
			protected void populateItem(final ListItem<Enum> item) {
				Enum enumConstant = item.getModelObject();
				item.add(new WebMarkupContainer("comma") {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Hides the separator before the first constant only.
						setVisible(item.getIndex() != 0);
					}
					
				});
				item.add(new Label("name", enumConstant.name()));
			}
			
		});
	}
	
}
