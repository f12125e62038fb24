/*
 * Runs the plugin's settings page, which swaps a single "panel" slot between a category list and a
 * category editor. The list fragment reads the stored plugin setting through a detachable model
 * and renders it as an unpaged table. Each row has a fragment with edit, copy and delete actions.
 * Add, edit and copy call setEditorMode, which places a CategoryEditor in the slot. Delete, cancel
 * and a successful save call setViewMode to rebuild the list. Every action that changes the stored
 * setting saves it through PluginSettingHelper and writes an audit entry with the XML from before
 * and after.
 */
package com.welremex.quickbuild.plugin.report.customstats.setting;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsPlugin;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ListDataProvider;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.ISortStateLocator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.HeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.OddEvenItem;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class CustomStatsSettingPage extends AbstractPluginSettingEditPage {
	private static final long serialVersionUID = 1L;
	
	/**
	 * VIEW marks the list state; the other three values tell CategoryEditor how to check the
	 * submitted category id.
	 */
	enum Mode {VIEW, CREATE, EDIT, COPY};
	
    public CustomStatsSettingPage() {
        super();
        add(new ViewFragment());
    }
    
    /**
     * ViewFragment and CategoryEditor share the component id "panel", so addOrReplace swaps one
     * for the other.
     */
    class ViewFragment extends Fragment {
    	private static final long serialVersionUID = 1L;

    	public ViewFragment() {
    		super("panel", "viewFragment", CustomStatsSettingPage.this);
    		setOutputMarkupId(true);
    		
            List<IColumn<CustomStatsCategory>> columns = Lists.newArrayList();
            columns.add(new TablePropertyColumn<CustomStatsCategory>("Category", "categoryName").setCssClass("nowrap-text"));
            columns.add(new TablePropertyColumn<CustomStatsCategory>("Description", "description").setCssClass("text"));
            // Ordinal is the only column given a sort property, so it is the only one that can be
            // marked "ordered" below.
            columns.add(new TablePropertyColumn<CustomStatsCategory>("Ordinal", "ordinal", "ordinal"));
            
            columns.add(new AbstractTableColumn<CustomStatsCategory>(Model.of("Actions")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void populateItem(
						Item<ICellPopulator<CustomStatsCategory>> cellItem,
						String componentId, IModel<CustomStatsCategory> rowModel) {
					cellItem.add(new RowFragment(componentId, rowModel));
				}
				
			}.setCssClass("nowrap-text"));
            
            // The list is rebuilt from the stored setting on each request after detach, so changes
            // saved elsewhere on the page show up on the next render.
            IModel<List<CustomStatsCategory>> model = new LoadableDetachableModel<List<CustomStatsCategory>>() {
				private static final long serialVersionUID = 1L;

				@Override
				protected List<CustomStatsCategory> load() {
					PluginSetting ps = PluginSetting.get();
					Map<String, CustomStatsCategory> categories = ps.getSettings();
					
					List<CustomStatsCategory> result = Lists.newArrayList(categories.values());
					
					Collections.sort(result, new Comparator<CustomStatsCategory>() {

						@Override
						public int compare(CustomStatsCategory o1,
								CustomStatsCategory o2) {
							// String.compareTo is case-sensitive, so for example "Zeta" sorts
							// before "alpha" because uppercase letters come first.
							return o1.getCategoryName().compareTo(o2.getCategoryName());
						}
					});
					
					return result;
				}
			};
            
			ListDataProvider<CustomStatsCategory> provider = new ListDataProvider<CustomStatsCategory>(model);
            
            // Integer.MAX_VALUE rows per page means every category appears on one page with no
            // paging.
            DataTable<?> table = new DataTable<CustomStatsCategory>("categories", columns, provider, Integer.MAX_VALUE) {
				private static final long serialVersionUID = 1L;

				@Override
				protected Item<CustomStatsCategory> newRowItem(String id,
						int index, IModel<CustomStatsCategory> model) {
					return new OddEvenItem<CustomStatsCategory>(id, index, model);
				}

				@Override
				protected Item<IColumn<CustomStatsCategory>> newCellItem(
						String id, int index,
						IModel<IColumn<CustomStatsCategory>> model) {
					Item<IColumn<CustomStatsCategory>> cellItem = super.newCellItem(id, index, model);
					
					// A cell gets the "ordered" class only when its column has a sort property
					// equal to the provider's current sort property. With no sort set, no cell is
					// marked.
					String sortProperty = getColumns().get(index).getSortProperty();
					SortParam sort = ((ListDataProvider<?>)getDataProvider()).getSort();
					if (sortProperty != null && sort != null && Objects.equal(sortProperty, sort.getProperty()))
						cellItem.add(new AttributeModifier("class", Model.of("ordered")));
					
					return cellItem;
				}
            	
            };
            // Needed so the Ajax remove-all handler can repaint the table through target.add.
            table.setOutputMarkupId(true);

            table.addTopToolbar(new HeadersToolbar(table, provider));
            table.addBottomToolbar(new NoRecordsToolbar(table, Model.of("No category defined")));
            
    		add(table);
    		
    		Link<Void> addLink = new Link<Void>("addLink") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					setEditorMode(Mode.CREATE, "Add new category", new CustomStatsCategory());
				}
    			
    		};
    		
    		add(addLink);
    		
    		AjaxLink<Void> removeLink = new AjaxLink<Void>("removeLink") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					// The current setting is read only to capture the audit's previous content. An
					// empty setting stands in when none is stored.
					PluginSetting s = (PluginSetting) PluginSettingHelper.getSetting(CustomStatsPlugin.class, false);
					if (s == null) {
						s = new PluginSetting();
					}
					
					String previousAuditContent = VersionedDocument.fromBean(s).toXML();
					
					// All categories are removed by saving a brand-new empty setting in place of
					// the old one.
					s = new PluginSetting();
					PluginSettingHelper.saveSetting(CustomStatsPlugin.class, s);
					
					AuditManager.instance.audit("Administration::Plugin",
							"Custom stats setting was modified.",
							VersionedDocument.fromBean(s).toXML(),
							previousAuditContent);

					// The table's detachable model reloads on this repaint, so the "No category
					// defined" toolbar appears without a full page reload.
					target.add(table);
				}
    			
    		};
    		removeLink.add(new ConfirmBehavior("Are you sure you want to remove all categories?"));
    		
    		add(removeLink);
    	}
    }
    
    /**
     * Builds the edit, copy and delete links for one table row.
     */
    class RowFragment extends Fragment {
    	private static final long serialVersionUID = 1L;

    	public RowFragment(String id, final IModel<CustomStatsCategory> model) {
    		super(id, "operationFragment", CustomStatsSettingPage.this);
    		
    		// The category is taken from the row model once, when the row is built. The delete
    		// link and the confirmation text use this captured object, while edit and copy read
    		// the model again when clicked.
    		final CustomStatsCategory category = model.getObject();
    		
    		add(new Link<Void>("edit") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					setEditorMode(Mode.EDIT, "Edit category - " + category.getCategoryName(), model.getObject());
				}
    		});
    		
    		add(new Link<Void>("copy") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					CustomStatsCategory category = model.getObject();
					// The clone is edited so that cancelling the copy leaves the stored category
					// untouched. For example, "Tests" becomes "New Tests", and CategoryEditor
					// later derives the new id from that name.
					CustomStatsCategory newCategory = (CustomStatsCategory) BeanUtils.clone(category);
					newCategory.setCategoryId("new" + newCategory.getCategoryId());
					newCategory.setCategoryName("New " + category.getCategoryName());
					setEditorMode(Mode.COPY, "Copy category from: " + category.getCategoryName(), newCategory);
				}
    		});	
    		
    		Link<?> link = new Link<Void>("delete") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					PluginSetting s = (PluginSetting) PluginSettingHelper.getSetting(CustomStatsPlugin.class, false);
					// If no setting is stored, the click does nothing and the page stays as it is.
					if (s != null) {
						
				    	String previousAuditContent = VersionedDocument.fromBean(s).toXML();
					
						s.removeCategory(category);
						PluginSettingHelper.saveSetting(CustomStatsPlugin.class, s);
						
						AuditManager.instance.audit("Administration::Plugin",
								"Custom stats setting was modified.",
								VersionedDocument.fromBean(s).toXML(),
								previousAuditContent);

						// Rebuilds the list so that the deleted row disappears.
						setViewMode();
					}
				}
				
			};
			
			add(link);
			
			link.add(new ConfirmBehavior("Are you sure want to remove the category: " + category.getCategoryName() + "?"));
    	}
    }
    
    /**
     * Replaces whatever occupies "panel" with a newly loaded category list.
     */
    public void setViewMode() {
    	addOrReplace(new ViewFragment());
    }
    
    /**
     * Places an editor for the given category in the "panel" slot. The title becomes the editor's
     * heading.
     */
    public void setEditorMode(final Mode mode, String title, final CustomStatsCategory category) {
    	addOrReplace(new CategoryEditor("panel", mode, title, category, this)
    			.add(new AttributeAppender("class", new AbstractReadOnlyModel<String>() {
					private static final long serialVersionUID = 1L;

					@Override
    				public String getObject() {
    					// The class is evaluated at render time. It is empty only for VIEW, so
    					// every mode that setEditorMode is called with here adds "editor-mode".
    					return mode != Mode.VIEW? "editor-mode": "";
    				}
    				
    			}, " ")));
    }
    
}
