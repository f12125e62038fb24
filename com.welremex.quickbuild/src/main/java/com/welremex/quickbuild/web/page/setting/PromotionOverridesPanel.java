/*
 * Finds the descendant configurations that declare a given promotion name themselves and links to
 * each one. The list is loaded lazily by a detachable model held in a field. The title and the
 * list view both read that model, and onDetach clears it at the end of each request.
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

/**
 * Lists the descendant configurations that declare a promotion of the given name themselves, 
 * the nearest one on each branch.
 */
@SuppressWarnings("serial")
public class PromotionOverridesPanel extends Panel {
	
	private final String promotionName;
	
	/**
	 * The field initializer runs before the constructor sets promotionName; this works because
	 * load reads that field later, at render time.
	 */
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			return findOverrides(Context.getConfiguration());
		}
		
		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<>();
			
			for (Configuration child: configuration.getChildren()) {
				// A child that declares the name is listed and its subtree is not searched;
				// otherwise the search goes one level deeper. Example: A has child B, B has child
				// C, and only C declares the name, so the result is [C]. The current configuration
				// itself is never listed.
				if (child.getPromotionNames().contains(promotionName)) 
					overrides.add(child);
				else
					overrides.addAll(findOverrides(child));
			}
			
			return overrides;
		}
		
	};
	
	public PromotionOverridesPanel(String id, String promotionName) {
		super(id);
		
		this.promotionName = promotionName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				if (overridesModel.getObject().isEmpty())
					return "No any overrides of promotion '" + promotionName + "'";
				else
					return "Configurations overriding promotion '" + promotionName + "'";
			}
			
		}));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", 
						ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), 
						PromotionsPanel.SETTING_NAME)) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Configurations the user lacks permission for still show their path, but
						// their link is disabled.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};
				Label label = new Label("label", item.getModelObject().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				item.add(link);
			}
			
		});
		
	}

	@Override
	protected void onDetach() {
		// Drops the loaded list so that the next request recomputes it from the current
		// configuration.
		overridesModel.detach();
		
		super.onDetach();
	}

}
