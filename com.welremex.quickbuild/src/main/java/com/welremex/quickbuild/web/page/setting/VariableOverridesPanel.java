/*
 * Lists the descendant configurations of the current configuration that define a given variable
 * themselves, as links to their variables tab. A lazily loaded model computes the list once per
 * request. The title and the list view share that model, and onDetach clears it.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class VariableOverridesPanel extends Panel {
	
	private final String varName;
	
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			return findOverrides(Context.getConfiguration());
		}
		
		// Stops at the first configuration on each branch that names the variable. Example: with
		// root → A → A1 and root → B → B1, where A, A1 and B1 name it, the result is [A, B1]. A1
		// is not listed because the search ends at A. The current configuration itself is never
		// checked.
		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<>();
			
			for (Configuration child: configuration.getChildren()) {
				if (child.getVariableNames().contains(varName)) 
					overrides.add(child);
				else
					overrides.addAll(findOverrides(child));
			}
			
			return overrides;
		}
		
	};
	
	/**
	 * The stepName parameter holds the variable name and is stored as varName.
	 */
	public VariableOverridesPanel(String id, String stepName) {
		super(id);
		
		this.varName = stepName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Empty means no descendant names the variable, including when the current
				// configuration has no children.
				if (overridesModel.getObject().isEmpty())
					return "No any overrides of variable '" + varName + "'";
				else
					return "Configurations overriding variable '" + varName + "'";
			}
			
		}));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", 
						ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), 
						"variables")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Rechecked on every render; users without permission see the path as a
						// disabled link.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};
				// Renders without its own tag, so only the path text appears inside the link.
				Label label = new Label("label", item.getModelObject().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				item.add(link);
			}
			
		});
		
	}

	/**
	 * Clears the cached list so the next request searches the configuration tree again.
	 */
	@Override
	protected void onDetach() {
		overridesModel.detach();
		
		super.onDetach();
	}

}
