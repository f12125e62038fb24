/*
 * Administers users through a paged table that is sorted by name by default. The rows are filtered
 * by criteria built from page fields: pattern and matchType come from SearchPatternChanged events
 * and the letter shortcuts, and daysAgo comes from a text field. criterionsModel turns those
 * fields into Hibernate criteria. It is detached in onDetach, so each request rebuilds the
 * criteria from the current values. Each row offers edit, copy, delete and run-as operations, and
 * one page-level link deletes every user the current filter matches.
 */
package com.welremex.quickbuild.web.page.administration.user;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.Constants;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.AjaxTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.EntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.FilterableEntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;
import com.welremex.quickbuild.web.page.administration.group.GroupEdit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.string.Strings;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class UserManagement extends AdministrationPage {

	/**
	 * User properties the search pattern is matched against.
	 */
	private static final String[] FIELDS = new String[]{"name","fullName","email"};
	
	/**
	 * Letter shortcut now selected, used to add the "current" CSS class; null means none. The
	 * table clears it whenever a SearchPatternChanged event reaches it.
	 */
	private String shortcut = null;
	
	/**
	 * Kept as text because it is bound to a text field; any value that does not parse to a
	 * positive integer disables the filter.
	 */
	private String daysAgo;//last logged in how many days ago. used to search stale users
	
	private String pattern;
	
	private MatchType matchType = MatchType.CONTAINING;

	/**
	 * Builds up to two criteria. The first is a pattern match over FIELDS: anywhere for
	 * CONTAINING, negated anywhere for EXCLUDING, prefix for STARTWITH, none for other types. The
	 * second, when daysAgo is positive, is a last-login cut-off. Example: daysAgo "30" adds
	 * lastLogin <= now minus 30 days.
	 */
	private IModel<List<Criterion>> criterionsModel= new LoadableDetachableModel<List<Criterion>>() {
		
		@Override
		protected List<Criterion> load() {
			List<Criterion> criterions = Lists.newArrayList();
			Criterion criterion = null;
			switch (matchType) {
				case CONTAINING:
					criterion = FilterableEntityProvider.match(FIELDS, pattern, MatchMode.ANYWHERE);
					break;
				case EXCLUDING:
					criterion = FilterableEntityProvider.match(FIELDS, pattern, MatchMode.ANYWHERE);
					// When match returns no criterion there is nothing to negate, so no name
					// filter is added.
					if (criterion != null) {
						criterion = Restrictions.not(criterion);
					}
					break;
				case STARTWITH:
					criterion = FilterableEntityProvider.match(FIELDS, pattern, MatchMode.START);
					break;
				default:
					break;
			}
			if (criterion != null) {
				criterions.add(criterion);
			}
			int days;
			try {
				// A null or non-numeric daysAgo throws NumberFormatException and is treated as 0,
				// so no date filter is applied.
				days = Integer.parseInt(daysAgo);
			} catch(NumberFormatException e) {
				days = 0;
			}
			if (days > 0) {
				Date date = new Date();
				date = DateUtils.addDays(date, 0 - days);
				criterions.add(Restrictions.le("lastLogin", date));
			}
			return criterions;
		}
	};
	
	/**
	 * Only records the new pattern and match type; the table refresh is handled by the table's own
	 * onEvent.
	 */
	@Override
	public void onEvent(IEvent<?> sink) {
	    if (sink.getPayload() instanceof SearchPatternChanged) {
	        SearchPatternChanged event = (SearchPatternChanged) sink.getPayload();
	        matchType = event.getMatchType();
	        pattern = event.getPattern();
	    }
	}
	
	private Component createSearchForm() {
		Form<?> form = new Form<Void>("form");
		form.add(new TextField<String>("days", new PropertyModel<String>(this, "daysAgo")));
		// On a successful submit only the users table is re-rendered, and the new daysAgo is
		// picked up when criterionsModel reloads. On a validation error the form itself is
		// re-rendered so it can show the error.
		AjaxButton btn = new AjaxButton("submit", form) {

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				target.add(getUsersTable());
			}
		};
		form.setDefaultButton(btn);
		form.add(btn);
		return form;
	}
	
	/**
	 * Depends on the data table being added with the id "users".
	 */
	private Component getUsersTable() {
		return get("users");
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(createSearchForm());
		
		Link<?> link = new Link<Void>("addNew") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				setResponsePage(new UserEdit(new User()));
			}
		};
		link.add(new SvgIcon("icon", GrommetIcon.add));
		add(link);
		
		List<IColumn<Long>> columns = new ArrayList<>();
		columns.add(new EntityColumn(User.class, "name", true)
				.setCssClass("nowrap-text"));
		columns.add(new EntityColumn(User.class, "fullName", true)
				.setCssClass("text"));
		columns.add(new EntityColumn(User.class, "email", true)
				.setCssClass("nowrap-text"));
		
		// The groups cell reloads the row's user by id and links each membership group to
		// GroupEdit, whose PageBack returns here. The comma container is visible only for index >
		// 0, so groups A and B render as "A, B".
		columns.add(new AbstractColumn<Long>(new Model<String>("Groups")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				final Fragment fragment = new Fragment(componentId, "groupsFrag", 
						UserManagement.this);
				fragment.add(new ListView<Group>("groups", new LoadableDetachableModel<List<Group>>() {

					@Override
					protected List<Group> load() {
						User user = UserManager.instance.load(rowModel.getObject());
						List<Group> groups = new ArrayList<Group>();
						for (Membership membership: user.getMemberships())
							groups.add(membership.getGroup());
						return groups;
					}
					
				}) {

					@Override
					protected void populateItem(final ListItem<Group> item) {
						final Group group = item.getModelObject();
						item.add(new TextLink<Void>("link", group.getName()) {
							
							@Override
							public void onClick() {
								setResponsePage(new GroupEdit(group, new PageBack() {

									@Override
									public void go() {
										setResponsePage(UserManagement.class);
									}
									
								}));
							}
							
						});
						
						item.add(new WebMarkupContainer("comma") {

							@Override
							protected void onConfigure() {
								super.onConfigure();
								setVisible(item.getIndex()>0);
							}
							
						});
					}
					
				});
				cellItem.add(fragment);
			}

			@Override
			public String getCssClass() {
				return "text";
			}
			
		});
		
		columns.add(new EntityColumn(User.class, "authenticator", true)
				.setCssClass("nowrap-text"));
		columns.add(new EntityColumn(User.class, "lastLogin", true)
				.setCssClass("nowrap-text"));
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
		
		final WebMarkupContainer shortcutContainer = new WebMarkupContainer("shortcutContainer");
		shortcutContainer.setOutputMarkupId(true);
		add(shortcutContainer);
		
		// Rows default to ascending name order, and the filter is read from criterionsModel each
		// time the provider queries.
		EntityProvider provider = new EntityProvider(User.class, new SortParam("name", true)) {

			@Override
            protected Criterion[] getCriterions() {
            	List<Criterion> list = criterionsModel.getObject();
            	return list.toArray(new Criterion[0]);	            			
            }
		};
		
		// Shows 20 rows per page. Only SearchPatternChanged events are passed to the superclass;
		// any other event is ignored here. Each pattern change also clears shortcut and re-renders
		// the shortcut bar so no letter stays highlighted.
		EntityDataTable dataTable = new EntityDataTable("users", columns, provider, 20){

			private static final long serialVersionUID = 1L;

			@Override
			protected String getNoRecordMessage() {
				return "No User Found";
			}
			
			@Override
			public void onEvent(IEvent<?> sink) {
		        if (sink.getPayload() instanceof SearchPatternChanged) {
		        	super.onEvent(sink);
	        		SearchPatternChanged e = (SearchPatternChanged) sink.getPayload();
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

			@Override
			protected void populateItem(ListItem<String> item) {
				final String c = item.getModelObject();
				item.add(new AjaxTextLink<Void>("link", c) {

					@Override
					public void onClick(AjaxRequestTarget target) {
						// The event is sent before shortcut and matchType are set. The handlers it
						// reaches clear shortcut and copy the event's match type, and these
						// assignments then override them. "#" clears the search and selects no
						// letter, while any other letter selects a prefix match.
						if (Objects.equal("#", c)) {
							send(getPage(), Broadcast.DEPTH, SearchPatternChanged.of(target, null));
							shortcut = null;
							matchType = MatchType.CONTAINING;
						} else {
				            send(getPage(), Broadcast.DEPTH, SearchPatternChanged.of(target, c));
				            shortcut = c;
				            matchType = MatchType.STARTWITH;
				            
						}
			            target.add(shortcutContainer);
					}
					
				});
				
				// The first and last items get the extra classes "first" and "last"; "current" is
				// computed at render time from shortcut.
				if (item.getIndex() == 0) {
					item.add(new AttributeAppender("class", Model.of("first"), " "));
				}
				
				if (item.getIndex() + 1 == getList().size()) {
					item.add(new AttributeAppender("class", Model.of("last"), " "));
				}
				
				item.add(new AttributeAppender("class", new AbstractReadOnlyModel<String>(){
					@Override
					public String getObject() {
						return Objects.equal(shortcut, c)?"current":"";
					}
				}, " "));
			}
			
		});
		
		// Deletes every user the current filter matches, across all pages, because the iterator
		// spans 0 to provider.size(). The work runs in its own session and transaction. The root
		// account is skipped with a warning. Any Throwable rolls back the transaction and reports
		// the message, and the session is closed in finally either way.
		link = new Link<Void>("deleteFounded") {

			@Override
			public void onClick() {
				int size = provider.size();
				if (size == 0) {
					getSession().warn("No user found!");
				} else {
					Session session = SessionManager.openSession();
					try {
						Transaction tx = session.beginTransaction();
						try {
							Iterator<Long> it = provider.iterator(0, size);
							while (it.hasNext()) {
								Long id = it.next();
								User u = UserManager.instance.load(id);
								if (u.isRoot()) {
									getSession().warn("Can not delete the administrator account");
									continue;
								}
								
								UserManager.instance.delete(u);
								AuditManager.instance.audit("Administration::User", 
										"User '" + u.getName() + "' was deleted.", null, null);
							}
							SessionManager.getSession().flush();
							tx.commit();
						} catch (Throwable t) {
							tx.rollback();
							getSession().error("Failed to delete users: " + t.getMessage());
						}
					} finally {
						SessionManager.closeSession();
					}
				}
			}
			
		};
		link.add(new SvgIcon("icon", GrommetIcon.close));
		add(link);
				
		link.add(new ConfirmBehavior("Do you really want to delete all found users?"));
	}

	/**
	 * The row's user is loaded once, when the fragment is built. Edit passes that instance on;
	 * copy and delete reload it by id first. Delete is hidden for the root user, and after
	 * deleting it audits the deletion and re-renders the table. Run-as is visible only to admins;
	 * it audits, then switches the web session's user id to this user.
	 */
	class OperationFragment extends Fragment {
		
		public OperationFragment(String id, final IModel<Long> model) {
			super(id, "operationsFrag", UserManagement.this);
			final User user = UserManager.instance.load(model.getObject());
			Link<?> link = new Link<Void>("edit") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					setResponsePage(new UserEdit(user));
				}
			};
			link.add(new SvgIcon("icon", GrommetIcon.edit));
			add(link);

			link = new Link<Void>("copy") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					User newUser = UserManager.instance.copyAsNew(UserManager.instance.load(user.getId()));
					setResponsePage(new UserEdit(newUser));
				}
			};
			link.add(new SvgIcon("icon", GrommetIcon.copy));
			add(link);

			AjaxLink<?> deleteLink = new AjaxLink<Void>("delete") {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					UserManager.instance.delete(UserManager.instance.load(user.getId()));
					AuditManager.instance.audit("Administration::User", 
							"User '" + user.getName() + "' was deleted.", null, null);
					target.add(UserManagement.this.get("users"));
				}

				@Override
				public void onConfigure() {
					super.onConfigure();
					setVisibilityAllowed(!user.isRoot());
				}
			};
			deleteLink.add(new SvgIcon("icon", GrommetIcon.close));
			// The name is escaped because the confirmation text contains <b> markup and the name
			// is inserted into it.
			deleteLink.add(new ConfirmBehavior("Are you sure you want to remove user: <b>"
					+ Strings.escapeMarkup(user.getName()) + "</b>?"));
			add(deleteLink);

			link = new Link<Void>("runAs") {
				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(SecurityHelper.isAdmin());
				}

				@Override
				public void onClick() {
					AuditManager.instance.audit("Security::Run as", 
							"Run as user " + user.getDisplayName());
					WebSession.get().setUserId(user.getId());
					getSession().info("Now run as user: " + user.getDisplayName());
				}
			};
			link.add(new SvgIcon("icon", GrommetIcon.user_worker));
			add(link);
		}
	}
	
	/**
	 * Detaching drops the cached criteria list, so the next request rebuilds it from the current
	 * search fields.
	 */
	@Override
	public void onDetach() {
		if(criterionsModel!=null){
			criterionsModel.detach();	
		}
		super.onDetach();
	}
	
}
