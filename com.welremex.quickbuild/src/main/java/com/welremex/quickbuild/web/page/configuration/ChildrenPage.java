/*
 * Lists the child configurations of the configuration this page shows, in a table sorted by order
 * and then by name, with a name cell, a description and the latest build for each row. It also
 * offers actions to add a child, copy a configuration in, delete selected children or move them
 * elsewhere. Rows are read from CacheManager, while each action reloads configurations by id
 * through ConfigurationManager before changing them. Delete and move both read the shared
 * selectionColumn, which exists only when the user may delete or move children. After a change,
 * the response returns to this page by configuration id, so the table is rebuilt.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.configuration.ConfigurationChooser;
import com.welremex.quickbuild.web.component.configuration.ConfigurationStatusPanel;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.hibernate.ObjectNotFoundException;

@SuppressWarnings("serial")
public class ChildrenPage extends ConfigurationPage {

	/**
	 * Created in onInitialize only when the user holds DELETE_CHILDREN or MOVE_CHILDREN; otherwise
	 * it stays null and no row can be selected. The delete and move handlers both read its
	 * selections.
	 */
	private SelectionColumn<Configuration> selectionColumn;
	
	public ChildrenPage(PageParameters params) {
		// The first indexed page parameter holds the id of the configuration whose children are
		// listed.
		super(params.get(0).toLong());
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		List<IColumn<Configuration>> columns = new ArrayList<IColumn<Configuration>>();

		// The checkbox column is added first so it renders leftmost, and only when a delete or
		// move action can use it.
		if (SecurityHelper.hasPermission(ConfigurationPermission.DELETE_CHILDREN.name()) 
				|| SecurityHelper.hasPermission(ConfigurationPermission.MOVE_CHILDREN.name())) {
			selectionColumn = new SelectionColumn<Configuration>();
			columns.add(selectionColumn);
		}

		columns.add(new AbstractColumn<Configuration>(new Model<String>("Name")) {

			@Override
			public void populateItem(Item<ICellPopulator<Configuration>> cellItem, 
					String componentId, final IModel<Configuration> rowModel) {
				final Configuration configuration = rowModel.getObject();
				// Only the id is captured for the copy link, so the click reloads a fresh
				// configuration instead of keeping the row object across requests.
				final Long configurationId = configuration.getId();
				
				Fragment fragment = new Fragment(componentId, "configurationFrag", ChildrenPage.this);
				fragment.add(new ConfigurationStatusPanel("status", configuration.getId()));						
				Link<?> link = newSwitchLink("link", configuration.getId());
				link.add(new Label("label", configuration.getName()));
				
				fragment.add(link);
				fragment.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						// The copy gets the same parent as its source, so it lands as a sibling of
						// the row it came from. Its error message is cleared before the settings
						// page opens.
						Configuration copy = ConfigurationManager.instance.copyAsNew(
								ConfigurationManager.instance.load(configurationId), false);
						copy.setParent(ConfigurationManager.instance.load(configurationId).getParent());
						copy.setErrorMessage(null);
						// The settings page receives the unsaved copy and the source id; its back
						// action returns to this children list.
						setResponsePage(new ConfigurationSettingPage(copy, configurationId, new PageBack() {
							
							@Override
							public void go() {
								setResponsePage(ChildrenPage.class, params4(getConfigurationId()));
							}
							
						}));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Visibility is recomputed on each render, so the copy link is hidden
						// whenever the user lacks ADD_CHILDREN.
						setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ADD_CHILDREN.name()));
					}
					
				});
				cellItem.add(fragment);
			}

			@Override
			public String getCssClass() {
				return "configuration-name";
			}
			
		});

		columns.add(new AbstractColumn<Configuration>(new Model<String>("Description")) {

			@Override
			public void populateItem(Item<ICellPopulator<Configuration>> cellItem, 
					String componentId, final IModel<Configuration> rowModel) {
				Configuration configuration = rowModel.getObject();
				cellItem.add(new MultilineText(componentId, configuration.getPlainDescription()));
			}			

		});

		columns.add(new AbstractColumn<Configuration>(new Model<String>("Latest Build")) {

			@Override
			public void populateItem(Item<ICellPopulator<Configuration>> cellItem, 
					String componentId, final IModel<Configuration> rowModel) {
				cellItem.add(new BuildInfoPanel(componentId, new LoadableDetachableModel<Build>() {

					@Override
					protected Build load() {
						Configuration configuration = rowModel.getObject();
						// Swaps the row object for the entry with the same id from BasePage's
						// configuration map, then attaches it to a clone of the cached latest
						// build. When no build exists, null goes to BuildInfoPanel.
						configuration = BasePage.get().getConfigurations().get(configuration.getId());
						Build build = CacheManager.instance.cloneLatestBuild(configuration.getId());
						if (build != null)
							build.setConfiguration(configuration);
						return build;
					}}));
			}

			@Override
			public String getCssClass() {
				return "configuration-latest-build";
			}			
		
		});

		add(new DefaultDataTable<Configuration>("children", columns, new DataProvider<Configuration>() {

			@Override
			public IModel<Configuration> model(Configuration object) {
				// Only the id is kept. The model reloads the configuration from
				// ConfigurationManager after each detach, so the page does not serialize whole
				// entities.
				final Long configurationId = object.getId();
				return new LoadableDetachableModel<Configuration>() {

					@Override
					protected Configuration load() {
						return ConfigurationManager.instance.load(configurationId);
					}
					
				};
			}

			@Override
			public Iterator<Configuration> iterator(int first, int count) {
				// first and count are ignored and the whole child list is returned. This is
				// consistent because the table is built with Integer.MAX_VALUE rows per page, so
				// there is only one page, starting at 0.
				List<Configuration> children = CacheManager.instance.getChildren(getConfiguration().getId());
				Collections.sort(children, new Comparator<Serializable>() {

					@Override
					public int compare(Serializable o1, Serializable o2) {
						Configuration configuration1 = (Configuration) o1;
						Configuration configuration2 = (Configuration) o2;
						// A lower order comes first, and ties fall back to the name. Children with
						// orders 2 and 1 show order 1 first; two children with order 0 named
						// "beta" and "alpha" show "alpha" first.
						if (configuration1.getOrder() != configuration2.getOrder())
							return configuration1.getOrder() - configuration2.getOrder();
						else
							return configuration1.getName().compareTo(configuration2.getName());
					}
					
				});
				return children.iterator();
			}

			@Override
			public int size() {
				// The count comes from the cache separately from the list in iterator, so both
				// must describe the same children.
				return CacheManager.instance.getChildrenCount(getConfiguration().getId());
			}
			
		}, Integer.MAX_VALUE));
		
		add(new Link<Void>("addNew") {

			@Override
			public void onClick() {
				// The new configuration is created in memory with the current configuration as
				// parent and no source id. Nothing is stored until the settings page saves it.
				Configuration configuration = new Configuration(true);
				configuration.setParent(getConfiguration());
				setResponsePage(new ConfigurationSettingPage(configuration, null, new PageBack() {
					
					@Override
					public void go() {
						setResponsePage(ChildrenPage.class, params4(getConfigurationId()));
					}
					
				}));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ADD_CHILDREN.name()));
			}
			
		});
		
		Link<?> link;
		
		add(link = new Link<Void>("deleteSelected") {

			@Override
			public void onClick() {
				// Each selection is reloaded by id. Then all build requests are scanned for one
				// whose configuration has an inherit distance other than -1 to the selected
				// configuration; the first such request blocks the delete.
				for (Configuration each: selectionColumn.getSelections()) {
					Configuration configuration = ConfigurationManager.instance.load(each.getId());
					Configuration requestConfiguration = null;
					for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
						Configuration requestConfigurationResult = ConfigurationManager.instance.load(request.getConfigurationId());
						try {
							if (requestConfigurationResult.getInheritDistance(configuration) != -1) {
							    requestConfiguration = requestConfigurationResult;
							    break;
							}
						} catch (ObjectNotFoundException e) {
							continue;
						}
					}
					if (requestConfiguration != null) {
						getSession().warn("There are waiting or processing build requests for configuration '" 
						    		+ requestConfiguration + "'. Please cancel them first.");
						// Stops at the first blocked selection. Children deleted earlier in the
						// loop stay deleted, and later selections are not tried.
						break;
					} else {
						ConfigurationManager.instance.delete(configuration);
						// The path name is read from the in-memory object after the delete, so it
						// still describes the removed configuration.
						AuditManager.instance.audit("Configuration", 
								"Configuration '" + configuration.getPathName() + "' was deleted.");
					}
				}
				setResponsePage(ChildrenPage.class, params4(getConfigurationId()));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_CHILDREN.name()));
			}
			
		});
		
		link.add(new ConfirmBehavior("This will delete selected configurations and all their descendent "
				+ "configurations, including all build artifacts and reports under them. Do you really want to continue?"));
		
		add(new WebMarkupContainer("copyFrom") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.ADD_CHILDREN.name()));
			}
			
		}.add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String componentId) {
				// The chooser starts at the root and keeps expanded nodes in the session's
				// configuration chooser state. The move popup uses the same state, so both trees
				// open the same way.
				return new ConfigurationChooser(componentId, Configuration.ROOT_ID, true, new TreeState() {

					@Override
					public boolean isExpanded(Serializable nodeKey) {
						return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
					}

					@Override
					public void setExpanded(Serializable nodeKey, boolean expanded) {
						WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);
					}}) {

					@Override
					protected WebMarkupContainer newSelectLink(String id, final Configuration selected) {
						final Long selectedId = selected.getId();

						return new Link<Void>(id) {

							@Override
							public void onClick() {
								Configuration copy = ConfigurationManager.instance.copyAsNew(
										ConfigurationManager.instance.load(selectedId), false);
								// The source may sit anywhere in the tree; the copy is parented
								// under the configuration shown on this page.
								copy.setParent(ChildrenPage.this.getConfiguration());
								setResponsePage(new ConfigurationSettingPage(copy, selectedId, new PageBack() {
									
									@Override
									public void go() {
										setResponsePage(ChildrenPage.class, 
												ChildrenPage.params4(ChildrenPage.this.getConfigurationId()));
									}
									
								}));
								
							}
							
						};
					}
					
				};
			}
			
		}));
		
		add(new WebMarkupContainer("moveTo") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Moving needs the move permission; the selection column exists then too.
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.MOVE_CHILDREN.name()));
			}
			
		}.add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String componentId) {
				return new ConfigurationChooser(componentId, Configuration.ROOT_ID, true, new TreeState() {

					@Override
					public boolean isExpanded(Serializable nodeKey) {
						return WebSession.get().getConfigurationChooserState().isExpanded(nodeKey);
					}

					@Override
					public void setExpanded(Serializable nodeKey, boolean expanded) {
						WebSession.get().getConfigurationChooserState().setExpanded(nodeKey, expanded);
					}}) {

					@Override
					protected WebMarkupContainer newSelectLink(String id, Configuration selected) {
						final Long selectedId = selected.getId();

						return new Link<Void>(id) {

							@Override
							public void onClick() {
								Configuration destination = ConfigurationManager.instance.load(selectedId);
								
								// The permission is checked on the destination, because moving
								// adds children there. Returning without setting a response keeps
								// the user on this page with the message.
								if (!SecurityHelper.hasPermission(destination, ConfigurationPermission.ADD_CHILDREN.name())) {
									getSession().info("Can not move since you do not have permission to add child " 
											+ "configurations under the destination configuration.");
									return;
								}
								
								for (Configuration each: ChildrenPage.this.selectionColumn.getSelections()) {
									Configuration configuration = ConfigurationManager.instance.load(each.getId());
									// A destination with an inherit distance other than -1 to a
									// selection is rejected, so a configuration is not moved under
									// itself. The loop stops there and earlier moves stay in
									// place.
									if (destination.getInheritDistance(configuration) != -1) {
										getSession().info("Can not move since destination configuration is "
												+ "the same as or is a descendent of selected configuration.");
										break;
									} else {
										// The old XML snapshot must be taken before setParent so
										// the audit can pair the before and after states.
										String oldAuditContent = VersionedDocument.fromBean(configuration).toXML();
										
										configuration.setParent(destination);
										
										String newAuditContent = VersionedDocument.fromBean(configuration).toXML();
										AuditManager.instance.audit(configuration, "Configuration was moved.", 
												newAuditContent, oldAuditContent);
										
										// The audit record is written before the save.
										ConfigurationManager.instance.save(configuration);
									}
								}
								setResponsePage(ChildrenPage.class, 
										ConfigurationPage.params4(ChildrenPage.this.getConfigurationId()));						
							}
							
						};
					}
					
				};
			}
			
		}));
	}

}
