/*
 * Lists the aggregations in effect for the current configuration, sorted by name, and swaps itself
 * for an editor or overrides panel when a row link or the add menu is used. Each row works out
 * whether its aggregation is inherited by comparing the declaring configuration with the current
 * one. That flag picks the edit label and hides delete and find on inherited rows. The list is
 * loaded from the current configuration through a detachable model, which the empty-list
 * placeholder also reads.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * The aggregations tab of the configuration settings: aggregations in effect for the current 
 * configuration, own and inherited, with add, edit, copy, delete and find-overrides operations.
 */
@SuppressWarnings("serial")
public class AggregationsPanel extends Panel {

	public static final String SETTING_NAME = "aggregations";
	
	/**
	 * The id is final so that replacement panels can be created under the same id, which
	 * replaceWith needs in order to take this panel's place.
	 */
	public AggregationsPanel(final String id) {
		super(id);
		
		WebMarkupContainer addNew = new WebMarkupContainer("addNew") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
			
		};
		addNew.add(new TypeMenuBehavior<Aggregation>() {

			@Override
			protected void onSelect(Class<Aggregation> aggregationClass) {
				Aggregation aggregation;
				try {
					// The chosen type is instantiated through its no-argument constructor, and any
					// failure surfaces as an unchecked exception.
					aggregation = aggregationClass.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				AggregationsPanel.this.replaceWith(new AggregationEdit(id, aggregation, null, false));
			}
			
		});
		add(addNew);
		
		final LoadableDetachableModel<List<Aggregation>> aggregationsModel = new LoadableDetachableModel<List<Aggregation>>() {

			@Override
			protected List<Aggregation> load() {
				// The result is copied into a new list before it is sorted by name, so the
				// returned collection itself is not reordered.
				List<Aggregation> aggregations = new ArrayList<>(Context.getConfiguration().findAggregations(true, null));
				Collections.sort(aggregations, new Comparator<Aggregation>() {

					@Override
					public int compare(Aggregation aggregation1, Aggregation aggregation2) {
						return aggregation1.getName().compareTo(aggregation2.getName());
					}
					
				});
				return aggregations;
			}
			
		};
		
		add(new ListView<Aggregation>("aggregations", aggregationsModel) {

			@Override
			protected void populateItem(ListItem<Aggregation> item) {
				final Aggregation aggregation = item.getModelObject();
				final String name = aggregation.getName();
				
				Configuration configuration = Context.getConfiguration();
				Configuration declarer = configuration.findAggregationDeclarer(name);
				// A missing declarer counts as not inherited, so such a row shows 'defined here'
				// and keeps its delete and find links.
				final boolean inherited = declarer != null && !declarer.getId().equals(configuration.getId());
				
				item.add(new Label("name", name));
				item.add(new Label("type", EditorHelper.getName(aggregation.getClass())));
				item.add(new Label("enabled", String.valueOf(aggregation.isEnabled())));
				item.add(new Label("declarer", inherited?"inherited from " + declarer.getPathName():"defined here"));
				
				item.add(new Link<Void>("edit") {

					@Override
					public void onClick() {
						// Edit passes the aggregation with its current name and false, while copy
						// below passes a null name and true.
						AggregationsPanel.this.replaceWith(new AggregationEdit(id, aggregation, name, false));
					}
					
				}.add(new Label("label", inherited?"override":"edit")).setVisible(SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						AggregationsPanel.this.replaceWith(new AggregationEdit(id, aggregation, null, true));
					}
					
				}.setVisible(SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("delete") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						// No redirect follows the delete; the list is rebuilt from the reloaded
						// model on the next render, so the deleted row disappears.
						ConfigurationManager.instance.deleteAggregation(configuration, name);
						AuditManager.instance.audit(configuration, "Aggregation '" + name + "' was deleted.");
						getSession().info("Aggregation '" + name + "' deleted.");
					}
					
				}.add(new ConfirmBehavior("Do you really want to delete this aggregation?"))
						.setVisible(!inherited && SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("find") {

					@Override
					public void onClick() {
						AggregationsPanel.this.replaceWith(new AggregationOverridesPanel(id, name));
					}
					
				}.setVisible(!inherited));
			}
			
		});
		
		add(new WebMarkupContainer("noAggregations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Reads the same model as the list view, so the list and this check share one load
				// per request.
				setVisible(aggregationsModel.getObject().isEmpty());
			}
			
		});
	}
	
}
