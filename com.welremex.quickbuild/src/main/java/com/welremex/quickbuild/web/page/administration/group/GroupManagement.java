/*
 * Lists groups in a paged, sortable and searchable table, with links to add, edit, copy and delete
 * single groups and to delete every group the current search matches. A FilterableEntityProvider
 * supplies group ids, and OperationFragment loads each row's group to build its links. Shortcut
 * character links broadcast SearchPatternChanged to the page; the table applies the pattern and
 * clears the shortcut field. The shortcut links then read that field to mark the current one.
 * Edit, add and copy open GroupEdit with a PageBack that returns to a fresh instance of this page.
 */
package com.welremex.quickbuild.web.page.administration.group;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.util.Constants;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.AjaxTextLink;
import com.welremex.quickbuild.web.component.datatablesupport.BooleanColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.FilterableEntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.hibernate.Session;
import org.hibernate.Transaction;

@SuppressWarnings("serial")
public class GroupManagement extends AdministrationPage {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The selected shortcut character, or null when none is selected; the class model of each
	 * shortcut link compares against it at render time.
	 */
	private String shortcut = null;

	@Override
	protected void onInitialize() {
		super.onInitialize();

		Link<?> link;
		add(link = new Link<Void>("addNew") {

			@Override
			public void onClick() {
				// A new, unsaved Group; GroupEdit treats it as new, so saving adds a group.
				setResponsePage(new GroupEdit(new Group(), new PageBack() {
					@Override
					public void go() {
						setResponsePage(GroupManagement.class);
					}
				}));
			}

		});

		link.add(new SvgIcon("icon", GrommetIcon.add));

		// Columns are typed Long because each row is a group id from the provider.
		List<IColumn<Long>> columns = Lists.newArrayList();

		columns.add(new EntityColumn(Group.class, "name", true).setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "admin", true, "Admin Group").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "forceHttps", true, "Force Https").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "agentAllowed", true, "Allow User Agent").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "gridAccessAllowed", true, "Allow Grid Access").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "restAccessAllowed", true, "Allow Rest Access").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "systemLogAllowed", true, "Allow System Log").setCssClass("text"));
		columns.add(new BooleanColumn(Group.class, "nodeAttributesAllowed", true, "Allow Node Attributes").setCssClass("text"));
		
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

		// Default order is by name, ascending.
		FilterableEntityProvider provider = new FilterableEntityProvider(Group.class, 
				new SortParam("name", true),  
				new String[] {"name"});
		
		final WebMarkupContainer shortcutContainer = new WebMarkupContainer("shortcutContainer");
		// An id is output so Ajax responses can repaint the shortcut links as one unit.
		shortcutContainer.setOutputMarkupId(true);
		add(shortcutContainer);

		final EntityDataTable dataTable = new EntityDataTable("groups", columns, provider, 20) {

			@Override
			protected String getNoRecordMessage() {
				return "No Group Found";
			}

			@Override
			public void onEvent(IEvent<?> sink) {
				// Only search changes are handled; any other event reaching the table is ignored
				// rather than passed to super.
				if (sink.getPayload() instanceof SearchPatternChanged) {
					super.onEvent(sink);
					
					SearchPatternChanged e = (SearchPatternChanged) sink.getPayload();
					// Any pattern change, typed or from a shortcut, clears the highlight first.
					shortcut = null;
					e.getTarget().add(shortcutContainer);
				}
			}
		};

		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, provider));
		dataTable.addTopToolbar(new SearchNavToolbar(dataTable));
		dataTable.addBottomToolbar(new SearchNavToolbar(dataTable));

		add(dataTable);
		
		shortcutContainer.add(new ListView<String>("shortcuts", Constants.CHAR_SHORTCUTS) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<String> item) {
				final String c = item.getModelObject();
				
				item.add(new AjaxTextLink<Void>("link", c) {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(AjaxRequestTarget target) {
						// "#" sends a null pattern, which clears the filter; any other character,
						// say "B", sends "B" with STARTWITH.
						if (Objects.equal("#", c)) {
							send(getPage(), Broadcast.DEPTH, SearchPatternChanged.of(target, null));
							shortcut = null;
						} else {
							send(getPage(), Broadcast.DEPTH, SearchPatternChanged.of(target, c, MatchType.STARTWITH));
							// Assigned after send because the table's onEvent sets shortcut to
							// null while the event is delivered.
							shortcut = c;
						}
						target.add(shortcutContainer);
					}
				});
				
				if (item.getIndex() == 0) {
					item.add(new AttributeAppender("class", Model.of("first"), " "));
				}
				// With n shortcuts, index 0 gets "first" and index n-1 gets "last"; a list of one
				// gets both.
				if (item.getIndex() + 1 == getList().size()) {
					item.add(new AttributeAppender("class", Model.of("last"), " "));
				}
				// Read at each render, so after the container is repainted only the link equal to
				// shortcut carries "current".
				item.add(new AttributeAppender("class", new AbstractReadOnlyModel<String>() {

					private static final long serialVersionUID = 1L;

					@Override
					public String getObject() {
						return Objects.equal(shortcut, c) ? "current" : "";
					}
				}, " "));
			}
			
		});
		
		
		link = new Link<Void>("deleteFounded") {
			public void onClick() {
				// The provider's size reflects the current search, so only matching groups are
				// deleted.
				int size = provider.size();
				
				if (size == 0) {
					getSession().warn("No groups found!");
				} else {
					// Deletes run in their own session and transaction, so either all matching
					// groups go or, on any failure, none do.
					Session session = SessionManager.openSession();
					try {
						Transaction tx = session.beginTransaction();
						try {
							// Ids are read from 0 to size, covering every match rather than one
							// page.
							Iterator<Long> it = provider.iterator(0, size);
							while (it.hasNext()) {
								Long id = it.next();
								Group group = GroupManager.instance.load(id);
								GroupManager.instance.delete(group);
								AuditManager.instance.audit("Administration::Group", "Group '" + group.getName() + "' was deleted.");
							}
							// Flushing before commit makes database errors occur inside the try,
							// where they trigger rollback and the error message.
							SessionManager.getSession().flush();
							
							tx.commit();
						} catch (Throwable t) {
							tx.rollback();
							getSession().error("Failed to delete groups: " + t.getMessage());
						}
					} finally {
						// The session is closed on every path, including after a rollback.
						SessionManager.closeSession();
					}
				}
			}
		};
		add(link);
		link.add(new SvgIcon("icon", GrommetIcon.close));
		link.add(new ConfirmBehavior("Do you really want to delete all found groups?"));
	}
	
	/**
	 * Builds the edit, copy and delete links for one row. The group is loaded once, from the row's
	 * id, when the fragment is built.
	 */
	class OperationFragment extends Fragment {
		public OperationFragment(String id, IModel<Long> model) {
			super(id, "operationsFrag", GroupManagement.this);
			
			final Group group = GroupManager.instance.load(model.getObject());
			
			Link<?> link;
			
			add(link = new Link<Void>("edit") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					setResponsePage(new GroupEdit(group, new PageBack() {
						@Override
						public void go() {
							setResponsePage(GroupManagement.class);
						}
					}));
				}

			});
			link.add(new SvgIcon("icon", GrommetIcon.edit));
			
			add(link = new Link<Void>("copy") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					// The group is reloaded by id so the copy is made from its current stored
					// state, not from the instance captured when the row was built.
					Group newGroup = GroupManager.instance.copyAsNew(GroupManager.instance.load(group.getId()));
					setResponsePage(new GroupEdit(newGroup, new PageBack() {
						@Override
						public void go() {
							setResponsePage(GroupManagement.class);
						}
					}));
				}

			});

			link.add(new SvgIcon("icon", GrommetIcon.copy));

			AjaxLink<?> deleteLink = new AjaxLink<Void>("delete") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					// Reloads by id before deleting; the audit message uses the name captured when
					// the row was built.
					GroupManager.instance.delete(GroupManager.instance.load(group.getId()));
					AuditManager.instance.audit("Administration::Group", "Group '" + group.getName() + "' was deleted.");
					// Repaints the table by its id "groups" so the deleted row disappears without
					// a full page reload.
					target.add(GroupManagement.this.get("groups"));
				}

			};
			deleteLink.add(new SvgIcon("icon", GrommetIcon.close));

			// The confirmation text is fixed when the row is built, using the name at that time.
			deleteLink.add(new ConfirmBehavior("Are you sure you want to delete group: " + group.getName() + "?"));
			add(deleteLink);
		}

		private static final long serialVersionUID = 1L;
	}

}
