/*
 * Shows the configuration tree with a status panel, display name and drop-down of subordinate
 * names on each row, where a subclass supplies the names and handles the choice. Picking an entry
 * reloads that row's configuration by its key and passes it, with the chosen name, to
 * subordinateSelected. Expand and collapse state is read and written through the web session's
 * configuration chooser state, so it lasts for the session rather than for this panel. Header
 * links expand or collapse every node and re-render the whole tree by Ajax.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public abstract class ConfigurationSubordinateChooser extends Panel {

	private ConfigurationTreeTable configurationTreeTable;
	
	/**
	 * One field backs the model of every row's drop-down, so each row reads and writes this same
	 * value.
	 */
	private String selectedObjectName;
	
	public ConfigurationSubordinateChooser(String id) {
		super(id);
		
		// Tree starts at the root configuration, shows that root itself and has no extra columns.
		add(configurationTreeTable = new ConfigurationTreeTable("configurationTreeTable", 
				Configuration.ROOT_ID, true, getState(), new TreeTableColumn() {

			@Override
			public Component newCell(String id, Serializable nodeKey) {
				// Node keys are configuration ids as Long, as produced by the tree data provider.
				final Configuration configuration = ConfigurationManager.instance.load((Long) nodeKey);
				Fragment fragment = new Fragment(id, "nodeFrag", ConfigurationSubordinateChooser.this);
				fragment.add(new ConfigurationStatusPanel("status", configuration.getId()));
				fragment.add(new Label("name", configuration.getDisplayName(null)));
				
				final List<String> objectNames = getSubordinateNames(configuration);

				DropDownChoice<String> dropdown = new DropDownChoice<String>(
						"select", new IModel<String>() {

							@Override
							public void detach() {
							}

							@Override
							public String getObject() {
								return selectedObjectName;
							}

							@Override
							public void setObject(String object) {
								selectedObjectName = object;
							}
							
						}, objectNames) {

					@Override
					protected boolean wantOnSelectionChangedNotifications() {
						// Returning true makes each change round-trip to the server so that
						// onSelectionChanged runs.
						return true;
					}

					@Override
					protected void onSelectionChanged(String newSelection) {
						// Loads the configuration again by the row's key at selection time instead
						// of using the instance built for the cell.
						Configuration configuration = ConfigurationManager.instance.load((Long)nodeKey);
						subordinateSelected(configuration, newSelection);
					}
					
				};
				// Rows with no subordinate names still show status and name but no drop-down.
				dropdown.setVisible(!objectNames.isEmpty());
				// Once a value is chosen, no empty choice is offered.
				dropdown.setNullValid(false);
				
				fragment.add(dropdown);
				
				return fragment;
			}

			@Override
			public Component newHeader(String id) {
				Fragment fragment = new Fragment(id, "headerFrag", ConfigurationSubordinateChooser.this);
				fragment.add(new IndicatingAjaxLink<Void>("expandAllLink") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						expandAll();
						// Expansion changes only the session state, so the tree must be added to
						// the target to be redrawn.
						target.add(configurationTreeTable);
					}
					
					@Override
					protected void onConfigure() {
						super.onConfigure();

						// Runs on each render, so the link's visibility follows the current user's
						// permission.
						setVisible(SecurityHelper.isExpandAllAllowed());
					}
					
				});
				
				fragment.add(new IndicatingAjaxLink<Void>("collapseAllLink") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						collapseAll();
						target.add(configurationTreeTable);
					}
					
				});
				return fragment;
			}
			
		}, new TreeTableColumn[0]));
	}
	
	/**
	 * Returns a fresh adapter on each call; it holds no state and every call goes to the current
	 * session's chooser state.
	 */
	private TreeState getState() {
		return new TreeState() {

			@Override
			public boolean isExpanded(Serializable nodeKey) {
				return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
			}

			@Override
			public void setExpanded(Serializable nodeKey, boolean expanded) {
				WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);
			}
			
		};
	}

	/**
	 * Marks the parent of every configuration that has one as expanded, so every node with
	 * children opens and leaves stay untouched.
	 */
	public void expandAll() {
		for (Configuration configuration: BasePage.get().getConfigurations().values()) {
			if (configuration.getParent() != null)
				getState().setExpanded(configuration.getParent().getId(), true);
		}
	}
	
	/**
	 * Collapses every configuration id, the root included, so afterwards only top-level rows are
	 * shown.
	 */
	public void collapseAll() {
		for (Configuration configuration: BasePage.get().getConfigurations().values())
			getState().setExpanded(configuration.getId(), false);
	}
	
	protected abstract List<String> getSubordinateNames(Configuration configuration);
	
	protected abstract void subordinateSelected(Configuration configuration, String subordinateName);
}
