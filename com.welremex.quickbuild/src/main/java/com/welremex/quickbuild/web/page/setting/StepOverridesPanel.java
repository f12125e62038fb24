/*
 * Lists the configurations below the current one that override a given step, each linked to that
 * configuration's step settings. A detachable model finds them on demand and feeds the list view.
 * The title and the blank-slate icon are shown or hidden once, at initialization, depending on
 * whether that first result is empty. onDetach releases the cached list.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;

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
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class StepOverridesPanel extends Panel {

	private final String stepName;
	
	/**
	 * Cached per request and shared by the ListView and both visibility checks in onInitialize.
	 */
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			return findOverrides(Context.getConfiguration());
		}
		
		// Descendants only, nearest first: a child that defines the step is added and its subtree
		// is not searched. For example, root > A(defines) > B(defines) yields [A].
		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<Configuration>();
			for (Configuration child: configuration.getChildren()) {
				if (child.getStepDOMs().containsKey(stepName))
					overrides.add(child);
				else 
					overrides.addAll(findOverrides(child));
			}
			return overrides;
		}
		
	};
	
	public StepOverridesPanel(String id, String stepName) {
		super(id);
		this.stepName = stepName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return stepName;
			}
			
		}).setVisibilityAllowed(!overridesModel.getObject().isEmpty()));
		
		add(new SvgIcon("stepIcon", GrommetIcon.blades_vertical));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), "steps")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						// A configuration the user may not access still appears, but with a
						// disabled link.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};
				Label label = new Label("label", item.getModelObject().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				
				item.add(link);
			}
			
		});
		
		// The counterpart of the title: shown only when no overrides were found at initialization.
		add(new SvgIcon("blankslateIcon", GrommetIcon.blades_vertical).
				setVisibilityAllowed(overridesModel.getObject().isEmpty()));
		
		// PropertyModel reads the private stepName field of this panel by reflection.
		add(new Label("stepName", new PropertyModel<String>(this, "stepName")));
	}

	@Override
	protected void onDetach() {
		// Releases the cached overrides so the next request reloads them.
		overridesModel.detach();
		super.onDetach();
	}

}
