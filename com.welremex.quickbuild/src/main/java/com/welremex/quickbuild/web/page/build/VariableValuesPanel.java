/*
 * Lists the current build's variables, sorted by name, each with its value and with the prompt
 * display name from the configuration when one is set. The list is rebuilt from the build on every
 * request through a detachable model, and values that have a masked form show the masked text in
 * place of the raw string.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.web.component.MultilineText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class VariableValuesPanel extends Panel {

	public VariableValuesPanel(String id) {
		super(id);
		
		add(new ListView<Property>("variables", new LoadableDetachableModel<List<Property>>() {

			@Override
			protected List<Property> load() {
				List<Property> variables = new ArrayList<>();
				for (Map.Entry<String, SecretAwareString> entry: Context.getBuild().getSecretAwareVariableValues().entrySet()) {
					// A null masked form means the raw string is shown; otherwise only the masked
					// text reaches the page.
					if (entry.getValue().getMasked() == null)
						variables.add(new Property(entry.getKey(), entry.getValue().getString()));
					else
						variables.add(new Property(entry.getKey(), entry.getValue().getMasked()));
				}
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				Collections.sort(variables, new Comparator<Property>() {

					@Override
					public int compare(Property v1, Property v2) {
						return v1.getName().compareTo(v2.getName());
					}
					
				});
				return variables;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<Property> item) {
				Property var = item.getModelObject();
				item.add(new Label("name", var.getName()));
				
				// Falls back to an empty label when the configuration has no such variable or no
				// display name, keeping the markup id present.
				Variable varDef = Context.getConfiguration().findVar(var.getName());
				if (varDef != null && varDef.getPromptSetting().getDisplayName() != null) 
					item.add(new Label("displayName", varDef.getPromptSetting().getDisplayName()));
				else
					item.add(new Label("displayName", ""));
				
				item.add(new MultilineText("value", var.getValue()));
			}
			
		});
	}
}
