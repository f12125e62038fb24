/*
 * Lists the descendant configurations of the current configuration that define their own
 * aggregation with a given name, each linking to its aggregations tab. The list comes from a
 * LoadableDetachableModel that the title and the list view share. The model loads once per request
 * and is detached with the panel, so every request recomputes the list from the current tree.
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
public class AggregationOverridesPanel extends Panel {

	private final String aggregationName;
	
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			// The search starts at the current configuration's children, so the current
			// configuration itself is never listed.
			return findOverrides(Context.getConfiguration());
		}
		
		// Depth-first search that stops descending once a child defines the name, so only the
		// nearest defining descendant on each branch is listed. For example, in A→B→C where B and
		// C both define it, only B appears.
		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<>();
			for (Configuration child: configuration.getChildren()) {
				if (child.getAggregationNames().contains(aggregationName)) {
					overrides.add(child);
				} else {
					overrides.addAll(findOverrides(child));
				}
			}
			return overrides;
		}
	};
	
	public AggregationOverridesPanel(String id, String promotionName) {
		super(id);
		
		// The constructor's second parameter is the aggregation name being searched for.
		this.aggregationName = promotionName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// getObject loads the list on first use in a request, and the ListView then reuses
				// the cached result.
				if (overridesModel.getObject().isEmpty()) 
					return "No any overrides of aggregation '" + aggregationName + "'";
				else 
					return "Configurations overriding aggregation '" + aggregationName + "'";
			}
			
		}));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), 
								"aggregations")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						// The link stays rendered but is disabled for configurations the user
						// lacks permission on, checked on every render.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};

				Label label = new Label("label", item.getModelObject().getPathName());
				// The label's own tag is dropped, so only the path text appears inside the link.
				label.setRenderBodyOnly(true);
				link.add(label);
				item.add(link);
			}
			
		});
	}

	@Override
	protected void onDetach() {
		// Detaching drops the cached list so the next request loads it again.
		overridesModel.detach();
		super.onDetach();
	}

}
