/*
 * Shows the current configuration's promotions, including inherited ones, in a Wicket data table,
 * with controls to add, copy, delete, filter and drag-reorder them. The hideInherited and
 * matchWith fields are the filter state. The checkbox and text field write them, and both the data
 * provider and the sort handler read them, so rendered rows and drop indexes come from the same
 * findPromotions call. Actions that open an editor or the overrides view replace this panel with a
 * new one under the same id. Each editing control is gated by
 * SecurityHelper.isEditSettingAllowed(), checked either at construction or on each configure.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.component.configuration.ConfigurationSubordinateChooser;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.configuration.OverrideDiffPanel;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.PropertyViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

@SuppressWarnings("serial")
public class PromotionsPanel extends Panel {
    
	/**
	 * Passed to each row's InheritIndicator.
	 */
	public static final String SETTING_NAME = "promotions";
	
    /**
     * Set by the "hideInherited" checkbox; its negation is the first argument to findPromotions.
     */
    private boolean hideInherited;
    
    /**
     * Text from the "matchWith" field, passed unchanged to findPromotions; it is null until the
     * user types.
     */
    private String matchWith;
    
    /**
     * Created only if settings were editable when the panel was built; otherwise it stays null.
     */
    private SelectionColumn<Promotion> selectionColumn;
    
    /**
     * Assigned after the ajax controls that repaint it are built; their callbacks only read it
     * while handling a request, by which time it is set.
     */
    private DataTable<Promotion> table;

    public PromotionsPanel(String id) {
        super(id);

        WebMarkupContainer operations = new WebMarkupContainer("operations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Evaluated on every configure, not once, so the whole toolbar follows the current
				// permission.
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
        	
        };
        
        add(operations);
        
        operations.add(new Link<Void>("addNew") {

            @Override
            public void onClick() {
                // Reusing this panel's id lets the editor take its place in the page; a new
                // promotion is passed with a null name and false, while the copy actions pass
                // true.
                PromotionsPanel.this.replaceWith(new PromotionEdit(id, new Promotion(), null, false));
            }
            
        });
        
        operations.add(new WebMarkupContainer("copyFrom").add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				return new ConfigurationSubordinateChooser(componentId) {

					@Override
					protected List<String> getSubordinateNames(Configuration configuration) {
						// The names are copied into a new list before sorting, so the list
						// returned by getPromotionNames is never reordered.
						List<String> subordinateNames = new ArrayList<>();
						subordinateNames.addAll(configuration.getPromotionNames());
						
						Collections.sort(subordinateNames);
						return subordinateNames;
					}

					@Override
					protected void subordinateSelected(Configuration configuration, String subordinateName) {
						Promotion promotion = configuration.findPromotion(subordinateName);
						// Validate.notNull throws IllegalArgumentException if the chosen name no
						// longer resolves to a promotion.
						Validate.notNull(promotion);
						PromotionsPanel.this.replaceWith(new PromotionEdit(id, promotion, null, true));
					}
					
				};
			}
        	
        }));
        
        Link<?> link;
        
        operations.add(link=new Link<Void>("deleteSelected") {

            @Override
            public void onClick() {
            	Configuration configuration = Context.getConfiguration();
                List<Promotion> deleted = new ArrayList<>();
                // Each selection is matched by name against this configuration's own promotion
                // list only. For example, with A declared here and B inherited, A is removed and
                // audited, while B stays and produces a session warning.
                for (Promotion each: selectionColumn.getSelections()) {
                    boolean found = false;
                	Iterator<Promotion> it = configuration.getPromotions().iterator();
                	while (it.hasNext()) {
                		if (it.next().getName().equals(each.getName())) {
                    		it.remove();
                    		deleted.add(each);
                    		found = true;
                    		break;
                    	}
                	}
                	if (!found)
                		getSession().warn("Can not delete inherited promotion: " + each.getName());
                }

                // Saved once after all removals, even if nothing was removed.
                ConfigurationManager.instance.savePromotions(configuration);

                // Audit entries are written only after the save, and only for promotions that were
                // actually removed.
                for (Promotion each: deleted) {
                	AuditManager.instance.audit(configuration, "Promotion '" + each.getName() + "' was deleted.");
                }
                // Cleared so removed promotions do not stay selected on the next render.
                selectionColumn.getSelections().clear();
            }
            
        });
        
        link.add(new ConfirmBehavior("Do you really want to delete selected promotions?"));
        
        operations.add(new AjaxCheckBox("hideInherited", new IModel<Boolean>() {

			@Override
			public void detach() {
			}

			@Override
			public void setObject(Boolean object) {
				// The model reads and writes the panel field directly, so the filter lives with
				// the panel across ajax requests.
				hideInherited = object;
			}

			@Override
			public Boolean getObject() {
				return hideInherited;
			}
        	
        }) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Repainting the table makes the provider query findPromotions again with the new
				// flag.
				target.add(table);
			}
        	
        });
        
        operations.add(new TextField<String>("matchWith", new IModel<String>() {

			@Override
			public void detach() {
			}

			@Override
			public String getObject() {
				return matchWith;
			}

			@Override
			public void setObject(String object) {
				matchWith = object;
			}
        	
        }).add(new OnChangeAjaxBehavior() {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(table);
			}
        	
        }.setThrottleDelay(Duration.milliseconds(500))));
        
        List<IColumn<Promotion>> columns = new ArrayList<>();

        // The selection column is added only when editing is allowed at construction, matching how
        // selectionColumn is created.
        if (SecurityHelper.isEditSettingAllowed())
        	columns.add(selectionColumn = new SelectionColumn<Promotion>());
        
        columns.add(new AbstractColumn<Promotion>(Model.of("Name")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, final IModel<Promotion> rowModel) {
                // The fragment markup "nameFrag" is taken from this panel's own markup.
                Fragment fragment = new Fragment(componentId, "nameFrag", PromotionsPanel.this);
                cellItem.add(fragment);
                
                final Promotion promotion = rowModel.getObject();
                
                Configuration configuration = Context.getConfiguration();
                
                // The declarer is the configuration where this name is found, searching from the
                // current one; Validate throws if none is found.
                Configuration declarer = configuration.findPromotionDeclarer(promotion.getName());
                Validate.notNull(declarer);
                
                // The overrider is the declarer found by searching again from the parent, and it
                // stays null for a root configuration. Example: a promotion declared in parent P
                // and shown in child C gives declarer P and inherited true.
                Configuration overrider = configuration.getParent();
                if (overrider != null)
                	overrider = overrider.findPromotionDeclarer(promotion.getName());
                boolean inherited = !declarer.getId().equals(configuration.getId());
                
                fragment.add(new Label("name", promotion.getName()).add(new PopupBehavior() {

					@Override
					protected Component getPopup(String id) {
						return new BeanViewer(id, new ViewContext(promotion)).add(AttributeAppender.append("class", "promotion-view"));
					}
                	
                }.hoverMode(true)));

                Link<?> link;
                
            	fragment.add(link = new Link<Void>("edit") {

					@Override
					public void onClick() {
						PromotionsPanel.this.replaceWith(new PromotionEdit(id, promotion, promotion.getName(), false));
					}
            		
					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.isEditSettingAllowed());
					}
					
				});
            	
            	link.add(new WebMarkupContainer("icon") {

					@Override
					protected void onComponentTag(ComponentTag tag) {
						super.onComponentTag(tag);
						
						// Inherited rows show an overwrite icon and tooltip, own rows an edit one;
						// both go through the same edit link.
						tag.put("src", inherited?"/images/overwrite.png":"/images/edit.png");
						tag.put("title", inherited?"Overwrite this promotion":"Edit this promotion");
					}
            		
            	});
            	
            	WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
            	// Inherited rows get no drag handle, matching newRowItem, which marks only own
            	// rows as sortable.
            	dragHandle.setVisible(!inherited && SecurityHelper.isEditSettingAllowed());
            	
            	fragment.add(dragHandle);
            	
            	fragment.add(new InheritIndicator("inherit", declarer, overrider, PromotionsPanel.SETTING_NAME));
            	
                fragment.add(new OverrideDiffPanel("diff", declarer, overrider) {

					@Override
					protected Object getSetting(Configuration configuration) {
						// The name is read from the row model at call time and looked up in
						// whichever configuration the diff panel asks about.
						return configuration.getPromotion(rowModel.getObject().getName());
					}
                	
                });
                
                fragment.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						PromotionsPanel.this.replaceWith(new PromotionEdit(id, promotion, null, true));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.isEditSettingAllowed());
					}
					
				});
                
                fragment.add(new Link<Void>("find") {

					@Override
					public void onClick() {
						PromotionsPanel.this.replaceWith(new PromotionOverridesPanel(id, promotion.getName()));
					}
                	
                }.setVisible(!inherited));
            }

        });
        
        columns.add(new AbstractColumn<Promotion>(Model.of("Display Condition")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, 
            		IModel<Promotion> rowModel) {
                Promotion promotion = rowModel.getObject();
                // The "condition" property is rendered through the generic property viewer, not as
                // plain text.
                ViewContext.ViewableProperty property = new ViewContext(promotion).getProperty("condition");
                cellItem.add(new PropertyViewer(componentId, Promotion.class, property));
            }
            
        });

        columns.add(new AbstractColumn<Promotion>(new Model<String>("Server")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, IModel<Promotion> rowModel) {
            	Promotion promotion = rowModel.getObject();
            	if (promotion.getServer() != null) { 
	            	cellItem.add(new BeanViewer(componentId, new ViewContext(promotion.getServer())));
            	} else {
            		// A null server is shown as italic "This server"; escaping is off so the fixed
            		// <i> tag renders as markup.
            		Label label = new Label(componentId, "<i>This server</i>");
            		label.setEscapeModelStrings(false);
            		cellItem.add(label);
            	}
            }

        });

        columns.add(new AbstractColumn<Promotion>(new Model<String>("Configuration")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, IModel<Promotion> rowModel) {
            	Promotion promotion = rowModel.getObject();
            	// Shows the promotion's configuration path as plain text.
            	cellItem.add(new Label(componentId, promotion.getConfigurationPath()));
            }

        });

        columns.add(new AbstractColumn<Promotion>(Model.of("Auto Promote Condition")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, 
            		IModel<Promotion> rowModel) {
                Promotion promotion = rowModel.getObject();
                ViewContext.ViewableProperty property = new ViewContext(promotion).getProperty("autoPromoteCondition");
                cellItem.add(new PropertyViewer(componentId, Promotion.class, property));
            }
            
        });

        columns.add(new AbstractColumn<Promotion>(Model.of("Inheritable")) {

            @Override
            public void populateItem(Item<ICellPopulator<Promotion>> cellItem, String componentId, IModel<Promotion> rowModel) {
            	Promotion promotion = rowModel.getObject();
            	// Renders the flag as "true" or "false".
            	cellItem.add(new Label(componentId, String.valueOf(promotion.isInheritable())));
            }

        });

        table = new DefaultDataTable<Promotion>("promotions", columns, new DataProvider<Promotion>() {

            @Override
            public Iterator<Promotion> iterator(int first, int count) {
                // The paging arguments are ignored and the whole filtered list is returned; with
                // Integer.MAX_VALUE rows per page, everything fits on one page.
                return Context.getConfiguration().findPromotions(!hideInherited, matchWith).iterator();
            }

            @Override
            public int size() {
                // size() queries findPromotions separately, so each render applies the filter at
                // least twice.
                return Context.getConfiguration().findPromotions(!hideInherited, matchWith).size();
            }

        }, Integer.MAX_VALUE) {

        	@Override
        	protected Item<Promotion> newRowItem(String id, int index, final IModel<Promotion> model) {
        		// Rows are built by the default table, then own promotions get the "sortable"
        		// class, which the SortBehavior items selector below relies on.
        		Item<Promotion> item = super.newRowItem(id, index, model);

        		Promotion promotion = item.getModelObject();
        		
        		Configuration configuration = Context.getConfiguration();
        		Configuration declarer = configuration.findPromotionDeclarer(promotion.getName());
        		Validate.notNull(declarer);
        		
        		boolean inherited = !declarer.getId().equals(configuration.getId());
        		
        		// only promotions declared here may be reordered
        		if (!inherited)
            		item.add(new AttributeAppender("class", Model.of("sortable"), " "));
        		
        		return item;
        	}
        	
        };

        add(table);
        
        if (SecurityHelper.isEditSettingAllowed()) {
	        // Drag sorting is attached only if editing was allowed when the panel was built.
	        table.add(new SortBehavior() {
	
				@Override
				public void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to) {
					// The row indexes from SortBehavior are mapped by name to positions in this
					// configuration's own promotion list. Only rows tagged "sortable" can be dragged,
					// and those are promotions declared here. The item is removed first and then
					// inserted at the target index, and the new order is saved.
					Configuration configuration = Context.getConfiguration();
					// Rows are recomputed with the same filter, so SortBehavior's item indexes
					// match the rendered order as long as the list has not changed since
					// rendering.
					List<Promotion> rows = new ArrayList<>(configuration.findPromotions(!hideInherited, matchWith));
					List<Promotion> promotions = configuration.getPromotions();
					// Example: rows [A (inherited), B, C] and own list [B, C, D]; dragging row 2
					// onto row 1 gives fromIndex 1 (C) and toIndex 0 (B).
					int fromIndex = indexOfPromotion(promotions, rows.get(from.getItemIndex()).getName());
					int toIndex = indexOfPromotion(promotions, rows.get(to.getItemIndex()).getName());
					// toIndex is taken before the removal, which gives the right result in both
					// directions: moving B down onto D in [B, C, D] removes B to give [C, D], then
					// inserting at 2 gives [C, D, B].
					Promotion promotion = promotions.remove(fromIndex);
					promotions.add(toIndex, promotion);
					ConfigurationManager.instance.savePromotions(configuration);
				}
				
	        }.sortable(">tbody").handle(".ui-draggable").items("tr.sortable"));
        }
    }

    /**
     * Returns the index of the first promotion whose name equals the given one, or -1 if none
     * matches.
     */
    private static int indexOfPromotion(List<Promotion> promotions, String name) {
    	for (int i = 0; i < promotions.size(); i++) {
    		if (promotions.get(i).getName().equals(name))
    			return i;
    	}
    	return -1;
    }

}
