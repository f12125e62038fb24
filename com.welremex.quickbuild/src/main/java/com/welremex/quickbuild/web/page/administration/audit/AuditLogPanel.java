/*
 * Lists audit records in a paged, sortable Hibernate table, newest first, with a filter form above
 * it. The panel fields user, dateRange and noBuildRequests hold the filter state. The form edits
 * them through property models and, on a change or a submit, asks the table to refilter. Each time
 * the table queries, it merges getCriterions(), built from those fields and the current
 * configuration, with its own search criteria. Activity cells render a fragment whose popup links
 * show an audit's stored content, or a diff against its previous content, split into lines by
 * toLines.
 */
package com.welremex.quickbuild.web.page.administration.audit;

import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Audit;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;
import com.welremex.quickbuild.web.component.datatablesupport.hibernate.HibernateDataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.hibernate.HibernateDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;
import com.welremex.quickbuild.web.page.source.SourceDiffPage;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AutoCompleteTextField;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.IAutoCompleteRenderer;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.Response;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class AuditLogPanel extends Panel {

	/**
	 * Filter on the audit user name, bound by the "user" property model in the form. Null or empty
	 * means no user filter; otherwise getCriterions matches it case-insensitively and exactly.
	 */
	private String user;
	
	/**
	 * Holds the date bounds, which are edited through an EditContext. getCriterions reads both the
	 * begin and end dates on every query.
	 */
	private DateRange dateRange = new DateRange();
	
	/**
	 * When the checkbox is ticked, this hides audits whose action starts with one of the build or
	 * promotion request phrases.
	 */
	private boolean noBuildRequests;
	
	/**
	 * Renders the Activity cell from markup fragment "activityFrag" in the enclosing panel: the
	 * escaped action text plus links to view the saved setting or diff it with the prior one.
	 */
	class ActivityFragment extends Fragment {

		public ActivityFragment(String id, IModel<Audit> model) {
			super(id, "activityFrag", AuditLogPanel.this, model);
		}

		Audit getAudit() {
			return (Audit) getDefaultModelObject();
		}
		
		@Override
		protected void onInitialize() {
			super.onInitialize();
			// Fetched once, and the anonymous components below capture it, so their visibility
			// checks and clicks use this instance.
			Audit audit = getAudit();
			add(new Label("action", audit.getAction()).setEscapeModelStrings(true));
			
			// Wraps both links and is hidden when the audit has neither content nor previous
			// content, so no empty link span is rendered.
			WebMarkupContainer span = new WebMarkupContainer("span") {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisibilityAllowed(!Strings.isNullOrEmpty(audit.getContent()) 
							|| !Strings.isNullOrEmpty(audit.getPreviousContent()));
				}
				
			};
			add(span);
			Link<?> viewLink = new Link<Void>("viewLink") {

				@Override
				public void onClick() {
					// Null or empty content gives toLines an empty array, so the view page
					// receives zero lines.
					String content = audit.getContent();
					String[] lines = toLines(content);
					SourceViewPage page = new SourceViewPage("Setting", "xml", lines);
					setResponsePage(page);
				}

				@Override
				public void onConfigure() {
					super.onConfigure();
					setVisibilityAllowed(!Strings.isNullOrEmpty(audit.getContent()));
				}
				
			};
			// Opens in a resizable, scrollable popup window named "popup"; the diff link uses the
			// same window name.
			viewLink.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
			span.add(viewLink);
			
			Link<?> diffLink = new Link<Void>("diffLink") {

				@Override
				public void onClick() {
					// Passes the current content first and the previous content second, each split
					// by toLines.
					SourceDiffPage diffPage = new SourceDiffPage("Diff with previous", 
							"xml", toLines(audit.getContent()), toLines(audit.getPreviousContent()));
					setResponsePage(diffPage);
				}

				@Override
				public void onConfigure() {
					super.onConfigure();
					// Unlike the span, this link needs both contents, since a diff has two sides.
					setVisibilityAllowed(!Strings.isNullOrEmpty(audit.getContent()) && 
							!Strings.isNullOrEmpty(audit.getPreviousContent()));
				}
				
			};
			diffLink.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
			span.add(diffLink);
			
		}
		
	}

	/**
	 * Edits the panel's filter fields. A checkbox change refilters at once by Ajax, while the user
	 * and date fields take effect on submit.
	 */
	class FilterForm extends Form<Void> {

		public FilterForm(String id) {
			super(id);
		}

		@Override
		protected void onInitialize() {
			super.onInitialize();
			
			// Bound by property name, so this string must match the field noBuildRequests.
			CheckBox checkbox = new CheckBox("noBuildRequests", new PropertyModel<Boolean>(AuditLogPanel.this, "noBuildRequests"));
			add(checkbox);
			checkbox.add(new AjaxFormComponentUpdatingBehavior("onchange") {

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// The table is looked up by id "audits" when the event fires, because it is
					// added to the panel after this form.
					HibernateDataTable<?> dataTable = (HibernateDataTable<?>) AuditLogPanel.this.get("audits");
					if (dataTable != null) 
						dataTable.onFilterChanged(target);
				}
				
			});
			
			add(checkbox);
			
			// Suggests user names taken from existing audits while typing; the chosen value
			// becomes the user filter on submit.
			add(new AutoCompleteTextField<String>("user", 
					new PropertyModel<String>(AuditLogPanel.this, "user"), 
					new IAutoCompleteRenderer<String>() {

				@Override
				public void render(String object, Response response, String criteria) {
					// Each name is HTML-escaped for both the textvalue attribute and the visible
					// text, because it is written raw into the response.
					String escaped = StringEscapeUtils.escapeHtml(object);
					response.write("<li textvalue=\"" + escaped + "\"");
					response.write(">");
					response.write(escaped);
					response.write("</li>");
				}

				@Override
				public void renderHeader(Response response) {
					response.write("<ul>");
				}

				@Override
				public void renderFooter(Response response, int count) {
					response.write("</ul>");
				}
				
			}) {

				@SuppressWarnings("unchecked")
				@Override
				protected Iterator<String> getChoices(String input) {
					// Opens its own Hibernate session for the lookup and closes it in finally,
					// even when the query throws. query.list() loads the results into a list
					// first, so the returned iterator still works after the session closes.
					Session session = SessionManager.openSession();
					try {
						Query query = session.createQuery("SELECT DISTINCT user from Audit where upper(user) like upper(:u)");
						// A case-insensitive substring match returning at most 10 distinct names;
						// for input "ad" the pattern is "%ad%".
						query.setParameter("u", "%" + input + "%");
						query.setMaxResults(10);
						List<String> result = query.list();
						return result.iterator();
					} finally {
						SessionManager.closeSession();
					}
				}
				
			});

			// The editors work on the EditContext wrapping dateRange. dateRange itself changes
			// only when update runs after validation passes.
			final EditContext editContext = new EditContext(dateRange);
			add(new PropertyEditor("fromDate", editContext.getBeanClass(), editContext.getProperty("beginDate")));
			add(new PropertyEditor("toDate", editContext.getBeanClass(), editContext.getProperty("endDate")));
			final FeedbackPanel feedback = new FeedbackPanel("feedback");
			add(feedback);
			add(new AjaxButton("submit") {

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// On error, the message goes on the form and the form is re-rendered;
					// dateRange and the table stay unchanged.
					editContext.validate(false);
					
					if (editContext.hasError()) {
						form.error(editContext.getError());
						target.add(form);
					} else {
						// Copies the validated dates into dateRange before refiltering, so
						// getCriterions sees the new range.
						editContext.update(dateRange);
						HibernateDataTable<?> dataTable = (HibernateDataTable<?>) AuditLogPanel.this.get("audits");
						if (dataTable != null)
							dataTable.onFilterChanged(target);
						target.add(form);
					}
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
				
			});
		}
	}
	
	public AuditLogPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// The form is added before the table, which is why its handlers look the table up by id
		// when they run.
		add(new FilterForm("filterForm"));
		
		List<IColumn<Audit>> columns = new ArrayList<IColumn<Audit>>();
		
		columns.add(new AbstractColumn<Audit>(Model.of("Time"), "timestamp") {

			@Override
			public void populateItem(Item<ICellPopulator<Audit>> cellItem, 
					String componentId, IModel<Audit> rowModel) {
				Audit audit = rowModel.getObject();
				// Shows the month abbreviation, day, 24-hour time and full weekday name, with no
				// year.
				cellItem.add(new Label(componentId, DateUtils.formatDate(audit.getTimestamp(), "MMM dd, HH:mm:ss, EEEEE")));
			}

			public String getCssClass() {
				return "nowrap-text";
			}
			
		});

		columns.add(new AbstractColumn<Audit>(Model.of("User"), "user") {

			@Override
			public void populateItem(Item<ICellPopulator<Audit>> cellItem, 
					String componentId, IModel<Audit> rowModel) {
				// Rows whose user equals the current user's display name show an italic "me".
				// Other names are escaped here, which is why the label's own escaping is turned
				// off.
				User u = Context.getUser();
				Audit audit = rowModel.getObject();
				String label;
				if (Objects.equal(u.getDisplayName(), audit.getUser()))
					label = "<i>me</i>";
				else
					label = StringEscapeUtils.escapeHtml(audit.getUser());
				cellItem.add(new Label(componentId, label).setEscapeModelStrings(false));
			}

			public String getCssClass() {
				return "nowrap-text";
			}
			
		});

		columns.add(new AbstractColumn<Audit>(Model.of("Configuration"), "configuration") {

			@Override
			public void populateItem(Item<ICellPopulator<Audit>> cellItem, 
					String componentId, final IModel<Audit> rowModel) {
				Audit audit = rowModel.getObject();
				// The configuration in the current context, if any. An audit from that same
				// configuration is labelled rather than linked.
				Configuration c = Context.getConfiguration();
				if (audit.getConfiguration() != null) {
					if (c != null && Objects.equal(c, audit.getConfiguration())) {
						cellItem.add(new Label(componentId, "<i>This configuration</i>").setEscapeModelStrings(false));
					} else {
						// The link reads the configuration through the row model each time it
						// renders, rather than keeping the one fetched above.
						cellItem.add(new ConfigurationLink(componentId, new AbstractReadOnlyModel<Configuration>() {

							@Override
							public Configuration getObject() {
								Audit audit = rowModel.getObject();
								return audit.getConfiguration();
							}
							
						}));
					}
				} else {
					cellItem.add(new Label(componentId, "<i>N/A</i>").setEscapeModelStrings(false));
				}
			}

			public String getCssClass() {
				return "nowrap-text";
			}
			
		});

		columns.add(new AbstractColumn<Audit>(Model.of("Activity"), "action") {

			@Override
			public void populateItem(Item<ICellPopulator<Audit>> item, String componentId,
					IModel<Audit> rowModel) {
				item.add(new ActivityFragment(componentId, rowModel));
			}

			@Override
			public String getCssClass() {
				return "text";
			}
			
		});
		
		// Sorts by timestamp descending by default; the table shows 20 rows per page.
		HibernateDataProvider<Audit> dataProvider = new HibernateDataProvider<Audit>(Audit.class, new SortParam("timestamp", false));
		// Seeds the provider with the filters at construction. The table's getCriterions override
		// rebuilds them for each later query.
		dataProvider.setCriterions(getCriterions());
		
		HibernateDataTable<Audit> dataTable = new HibernateDataTable<Audit>("audits", columns, 
				dataProvider, 20) {

			@Override
			protected List<Criterion> getCriterions() {
				// getCriterions returns a new list on each call, so adding the table's own
				// criteria to it leaves no state behind.
				List<Criterion> crits = AuditLogPanel.this.getCriterions();
				crits.addAll(super.getCriterions());
				return crits;
			}

			@Override
			public void onEvent(IEvent<?> sink) {
				// Turns toolbar search text into a CONTAINING search on the filter properties set
				// below.
				if (sink.getPayload() instanceof SearchPatternChanged) {
					SearchPatternChanged e = (SearchPatternChanged)sink.getPayload();
					onSearchPattern(e.getTarget(), e.getPattern(), MatchType.CONTAINING);
				}
			}
			
		};
		// The search box matches against the action and user properties.
		List<String> properties = Lists.newArrayList("action", "user");
		dataTable.setFilterProperties(properties);
		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, dataProvider));
		dataTable.addBottomToolbar(new SearchNavToolbar(dataTable));
		
		add(dataTable);
	}
	
	/**
	 * Rebuilds the criteria from the current state on each call. The time range runs from midnight
	 * at the start of the begin date to midnight after the end date. For example, a begin time of
	 * 14:20 on day N becomes 00:00 on day N, and an end on day M becomes 00:00 on day M+1.
	 * Hibernate's between includes both bounds.
	 */
	private List<Criterion> getCriterions() {
		List<Criterion> crits = Lists.newArrayList();
		// Inside a configuration, only that configuration's audits are listed.
		if (Context.getConfiguration() != null)
			crits.add(Restrictions.eq("configuration", Context.getConfiguration()));
		// ilike with EXACT is a case-insensitive equality, so "Admin" matches "admin".
		if (!Strings.isNullOrEmpty(getUser()))
			crits.add(Restrictions.ilike("user", getUser(), MatchMode.EXACT));
		// Compares the action prefixes case-insensitively, so these phrases must match the text
		// those audits are recorded with.
		if (noBuildRequests) {
			crits.add(Restrictions.not(
					Restrictions.or(
							Restrictions.ilike("action", "Build was requested%"), 
							Restrictions.ilike("action", "Build request was submitted%"),
							Restrictions.ilike("action", "Promotion was requested%"))));
		}
		
		// from the start of the begin date up to the end of the end date
		crits.add(Restrictions.between("timestamp", 
				DateUtils.truncate(dateRange.getBeginDate(), Calendar.DATE),
				DateUtils.addDays(DateUtils.truncate(dateRange.getEndDate(), Calendar.DATE), 1))); 
		return crits;
	}
	
	/**
	 * Splits only on "\n", so with "\r\n" endings each line keeps a trailing "\r". A trailing
	 * newline gives a final empty line: "a\nb\n" becomes "a", "b", "". Null or empty input gives
	 * zero lines rather than one empty line.
	 */
	static String[] toLines(String content) {
		if (Strings.isNullOrEmpty(content))
			return new String[0];
		else
			return Iterables.toArray(
					Splitter.on("\n").split(content), String.class);
	}

	/**
	 * Read and written through the "user" property model in FilterForm.
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * getCriterions reads this object on each query.
	 */
	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

}
