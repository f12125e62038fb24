/*
 * Lists permission sets in a table of entity ids, twenty rows per page, sortable by name and
 * filterable. Links add a set, edit, copy or delete one row, or delete every set the provider
 * currently returns. The add, edit and copy links each open PermissionSetEdit with a PageBack that
 * returns to this page. Rows carry only a Long id, so each cell and each operation loads the
 * entity through PermissionSetManager. Deletions are audited one set at a time.
 */
package com.welremex.quickbuild.web.page.administration.permissionset;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.FilterableEntityProvider;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class PermissionSetManagement extends AdministrationPage {

	private static final long serialVersionUID = 1L;

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// A fresh, unsaved PermissionSet makes the edit page treat its submit as an addition
		// rather than a modification.
		Link<?> addNewLink = new Link<Void>("addNew") {
			@Override
			public void onClick() {
				setResponsePage(new PermissionSetEdit(new PermissionSet(), new PageBack() {
					
					@Override
					public void go() {
						setResponsePage(PermissionSetManagement.class);
					}
				}));
			}			
		};
		addNewLink.add(new SvgIcon("icon", GrommetIcon.add));
		add(addNewLink);
		
		List<IColumn<Long>> columns = Lists.newArrayList();
		
		columns.add(new EntityColumn(PermissionSet.class, "name", true).setCssClass("text"));
		// Not sortable; the cell loads the set for its row id and shows its permissions joined by
		// comma and space, so permissions a and b show as "a, b".
		columns.add(new EntityColumn(PermissionSet.class, "permissions", false) {
			@Override
			protected Component createItemComponent(String componentId, IModel<Long> rowModel) {
				PermissionSet permissionSet = PermissionSetManager.instance.load(rowModel.getObject());
				return new Label(componentId, StringUtils.join(permissionSet.getPermissions(), ", ")); 
			}
		}.setCssClass("text"));
		columns.add(new AbstractColumn<Long>(Model.of("Operations")) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				cellItem.add(new OperationFragment(componentId, rowModel));
			}
			
			@Override
			public String getCssClass() {
				return "nowrap-text";
			}
			
		});
		
		// The initial sort is ascending by name.
		FilterableEntityProvider provider = new FilterableEntityProvider(PermissionSet.class, new SortParam("name", true), 
				"name");
		
		EntityDataTable dataTable = new EntityDataTable("permissionSets", columns, provider, 20) {

			@Override
			protected String getNoRecordMessage() {
				return "No Permission Sets Found";
			}
			
		};
		
		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, provider));
		add(dataTable);

		Link<?> deleteLink = new Link<Void>("deleteAll") {
			@Override
			public void onClick() {
				// The provider's count bounds the single iterator pass below, so every id it
				// returns is fetched from offset zero in one go; a count of zero only warns.
				int size = provider.size();
				if (size == 0)
					getSession().warn("No permission sets to delete!");
				else {
					// All deletions run in one explicitly opened session and transaction: any
					// failure rolls back the deletions made so far and is rethrown unchecked, and
					// the finally block closes the session on both paths.
					Session session = SessionManager.openSession();
					try {
						Transaction tx = session.beginTransaction();
						try {
							Iterator<Long> it = provider.iterator(0, size);
							while (it.hasNext()) {
								Long id = it.next();
								PermissionSet permissionSet = PermissionSetManager.instance.load(id);
								PermissionSetManager.instance.delete(permissionSet);
								AuditManager.instance.audit("Administration::Permission Set", "Permission set '" + permissionSet.getName() + "' was deleted.");
							}
							// Pending changes are flushed before commit, so a failing delete is
							// caught by the same handler that rolls back.
							SessionManager.getSession().flush();
							tx.commit();
						} catch (Throwable t) {
							tx.rollback();
							throw new RuntimeException(t);
						}
					} finally {
						SessionManager.closeSession();
					}
				}
			}
		};
		deleteLink.add(new SvgIcon("icon", GrommetIcon.close));
		add(deleteLink);
		deleteLink.add(new ConfirmBehavior("Do you really want to delete all found permission sets?"));
	}
	
	/**
	 * Operations cell for one row, built from the operationsFrag fragment in this page's markup;
	 * the set is loaded once when the cell is built and captured by the edit, copy and delete
	 * links.
	 */
	class OperationFragment extends Fragment {

		private static final long serialVersionUID = 1L;
		
		public OperationFragment(String id, IModel<Long> model) {
			super(id, "operationsFrag", PermissionSetManagement.this);
			
			PermissionSet permissionSet = PermissionSetManager.instance.load(model.getObject());
			
			Link<?> link = new Link<Void>("edit") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					setResponsePage(new PermissionSetEdit(permissionSet, new PageBack() {
						
						@Override
						public void go() {
							setResponsePage(PermissionSetManagement.class);
						}
					}));
				}
				
			};
			link.add(new SvgIcon("icon", GrommetIcon.edit));
			add(link);
			
			link = new Link<Void>("copy") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					// Reloads the set by id rather than using the captured instance, then passes
					// the result of copyAsNew to the edit page.
					PermissionSet newPermissionSet = PermissionSetManager.instance.copyAsNew(PermissionSetManager.instance.load(permissionSet.getId()));
					setResponsePage(new PermissionSetEdit(newPermissionSet, new PageBack() {
						
						@Override
						public void go() {
							setResponsePage(PermissionSetManagement.class);
						}
					}));
				}
				
			};
			link.add(new SvgIcon("icon", GrommetIcon.copy));
			add(link);
			
			AjaxLink<?> deleteLink = new AjaxLink<Void>("delete") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					// Deletes a reloaded copy of the set, audits using the captured instance's
					// name, then re-renders the table by Ajax so the row disappears without a full
					// page load.
					PermissionSetManager.instance.delete(PermissionSetManager.instance.load(permissionSet.getId()));
					AuditManager.instance.audit("Administration::Permission Set", "Permission set '" + permissionSet.getName() + "' was deleted.");
					target.add(PermissionSetManagement.this.get("permissionSets"));
				}
				
			};
			deleteLink.add(new SvgIcon("icon", GrommetIcon.close));
			deleteLink.add(new ConfirmBehavior("Are you sure you want to delete permission set: " + permissionSet.getName() + "?"));
			add(deleteLink);
		}
		
	}
	
}
