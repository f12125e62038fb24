/*
 * Renders a one-column tree table of configurations. Expansion is kept in the TreeState passed in,
 * which the header links change before re-rendering the whole table through Ajax. Each cell loads
 * its configuration by the node key and shows a status mark. The cell also holds the subclass's
 * select link with the display name, and the link gets the extra class "current" when it matches
 * the context's current configuration.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A tree of configurations below a root, to pick one of them. Each configuration is shown
 * through the link made by newSelectLink, which decides what picking it does. The header offers
 * to expand or collapse all nodes and, when enabled, to reveal the current configuration.
 */
@SuppressWarnings("serial")
public abstract class ConfigurationChooser extends Panel {

	/**
	 * Expansion state is shared with the tree table. The header links write to it, and the table
	 * reads it when it is rendered again.
	 */
	private final TreeState state;
	
	/**
	 * The table is kept so the Ajax handlers can add it to the request target.
	 */
	private ConfigurationTreeTable treeTable;
	
	public ConfigurationChooser(String id, Long rootId, boolean displayRoot, TreeState state) {
		super(id);
		this.state = state;
		
		// There is a single column whose header holds the links and whose cells show the nodes.
		// The empty array means no further columns.
		add(treeTable = new ConfigurationTreeTable("tree", rootId, displayRoot, state, new TreeTableColumn() {

			@Override
			public Component newHeader(String componentId) {
				Fragment fragment = new Fragment(componentId, "headerFrag", ConfigurationChooser.this);
				fragment.add(new AjaxLink<Void>("expandAll") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// Every configuration that has a child gets expanded, by expanding each
						// configuration's parent. With root > a > b, root and a are expanded and
						// the leaf b is left as it is.
						for (Configuration configuration: getConfigurations()) {
							if (configuration.getParent() != null)
								ConfigurationChooser.this.state.setExpanded(configuration.getParent().getId(), true);
						}
						// The whole tree is rendered again so the changed state shows.
						target.add(treeTable);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.isExpandAllAllowed());
					}
					
				});
				fragment.add(new AjaxLink<Void>("collapseAll") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// All configurations are marked collapsed, leaves included.
						for (Configuration configuration: getConfigurations())
							ConfigurationChooser.this.state.setExpanded(configuration.getId(), false);
						target.add(treeTable);
					}
					
				});
				fragment.add(new AjaxLink<Void>("reveal") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						Configuration current = Context.getConfiguration();
						if (current != null) {
							// Only the ancestors of the current configuration are expanded, not
							// the configuration itself. With root > a > b current, root and a
							// open, so b shows without its children opening.
							for (Configuration parent = current.getParent(); parent != null; parent = parent.getParent())
								ConfigurationChooser.this.state.setExpanded(parent.getId(), true);
						}
						target.add(treeTable);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// The link shows only when a subclass enables it and there is a current
						// configuration.
						setVisible(isRevealLinkVisible() && Context.getConfiguration() != null);
					}
					
				});
				return fragment;
			}
			
			@Override
			public Component newCell(String componentId, Serializable nodeKey) {
				// Node keys are configuration ids, so the configuration is loaded once for each
				// cell built.
				Configuration configuration = ConfigurationManager.instance.load((Long) nodeKey);
				Fragment fragment = new Fragment(componentId, "nodeFrag", ConfigurationChooser.this);
				fragment.add(new ConfigurationStatusPanel("status", configuration.getId()));
				WebMarkupContainer link = newSelectLink("select", configuration);
				link.add(new Label("name", configuration.getDisplayName(null)));
				Configuration current = Context.getConfiguration();
				// The check compares ids, so the loaded instance need not be the same object as
				// the context's.
				if (current != null && current.getId().equals(configuration.getId()))
					link.add(AttributeAppender.append("class", "current"));
				fragment.add(link);
				return fragment;
			}
			
		}, new TreeTableColumn[0]));
		// This lets target.add(treeTable) in the header links find and replace the table in the
		// page.
		treeTable.setOutputMarkupId(true);
	}
	
	private Iterable<Configuration> getConfigurations() {
		// The configurations come from the page, which must be a BasePage or the cast throws.
		return ((BasePage) getPage()).getConfigurations().values();
	}

	/**
	 * Creates the link picking the configuration. The chooser adds the name label ("name") to it.
	 */
	protected abstract WebMarkupContainer newSelectLink(String componentId, Configuration configuration);
	
	/**
	 * This returns false by default, so the reveal link stays hidden unless a subclass returns
	 * true.
	 */
	protected boolean isRevealLinkVisible() {
		return false;
	}
	
}
