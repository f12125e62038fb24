/*
 * A table toolbar whose single cell spans every column and holds a search form and a paging form.
 * On submit, the search form broadcasts a SearchPatternChanged event from the page. This toolbar's
 * own onEvent copies the pattern from that event back into matchPattern. The paging form keeps a
 * 1-based pageNum, clamps it to the table's page count, and passes it to onPageChanged as a
 * 0-based index. onPageChanged sets the table page, syncs pageNum and re-renders the table. A
 * page-size drop-down writes straight to the table's itemsPerPage.
 */
package com.welremex.quickbuild.web.component.datatablesupport.toolbar;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.util.CookieUtils;
import com.welremex.quickbuild.util.WicketUtils;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NavigatorLabel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

/**
 * This is a fast retrieve toolbar for searching matching, and pagination.
 */
public class SearchNavToolbar<T> extends AbstractToolbar implements
		IAjaxIndicatorAware {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound by name through PropertyModel in FilterForm, so renaming the field breaks that
	 * binding.
	 */
	private String matchPattern;
	
	/**
	 * 1-based page number as shown to the user, while the table counts pages from 0.
	 */
	private Integer pageNum = 1;
	
	public SearchNavToolbar(DataTable<?> table) {
		super(table);
	}
	
	/**
	 * @see org.apache.wicket.Component#onInitialize()
	 */
	@Override
	public void onInitialize() {
		super.onInitialize();
		WebMarkupContainer span = new WebMarkupContainer("span");
		span.setOutputMarkupId(true);
		add(span);
		// The column count is read once here, so the cell spans all columns present at
		// initialization.
		span.add(new AttributeModifier("colspan", 
				Model.<Integer>of(getTable().getColumns().size())));	
		span.add(createFilterForm("filterForm"));
		span.add(createNavigationForm("navigationForm"));
	}
	
	protected Component createFilterForm(String id) {
		return new FilterForm(id);
	}
	
	protected Component createNavigationForm(String id) {
		return new NavigationForm(id);
	}
	
	private void updateParams() {
		// Converts the table's 0-based page back to the 1-based value shown in the page field.
		pageNum = getTable().getCurrentPage() + 1;
	}
	
	private static final List<Integer> ROWS_PER_PAGE = ImmutableList.of(5, 10, 20, 50, 100, 200, 500);
	
	protected Component createAdvancedLink(String id) {
		// The default is a hidden placeholder, so the markup id "advancedLink" always resolves.
		// Subclasses may return a real link.
		return new WebMarkupContainer(id).setVisibilityAllowed(false);
	}
	
	private class FilterForm extends Form<Void> {
		private static final long serialVersionUID = 1L;

		public FilterForm(String id) {
			super(id);
		}
		/**
		 * @see org.apache.wicket.Component#onInitialize()
		 */
		@Override
		public void onInitialize() {
			super.onInitialize();
			IndicatingAjaxButton filterSubmit = new IndicatingAjaxButton("filterSubmit", this) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// DEPTH broadcast from the page reaches every component on it, including this
					// toolbar. The pattern is the value just bound from the text field, and the
					// match type defaults to CONTAINING.
					send(getPage(), Broadcast.DEPTH, 
							SearchPatternChanged.of(target, matchPattern));
				}
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					// Re-renders the form so validation messages appear.
					target.add(form);
				}
			};
			add(filterSubmit);
			// Pressing Enter in the pattern field submits through this button.
			setDefaultButton(filterSubmit);		
			TextField<String> patternField = new TextField<String>("pattern", 
					new PropertyModel<String>(SearchNavToolbar.this, "matchPattern"));
			add(patternField);
			add(createAdvancedLink("advancedLink"));
		}
	}
	
	private class NavigationForm extends Form<Void> {
		private static final long serialVersionUID = 1L;

		public NavigationForm(String id) {
			super(id);
			// An entry that cannot be converted to Integer fails validation and goes to onError
			// instead of onSubmit.
			add(new TextField<Integer>("currentPage", 
					new PropertyModel<Integer>(SearchNavToolbar.this, "pageNum")));
			IndicatingAjaxButton submitButton = new IndicatingAjaxButton("submit") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					int totals = getTable().getPageCount();
					// An empty field keeps the current page.
					if (pageNum == null)
						pageNum = getTable().getCurrentPage() + 1;
					// Example: with 4 pages, 9 becomes 4 (index 3) and 0 becomes 1 (index 0). With
					// 0 pages, min gives 0 and max raises it to 1, so index 0.
					pageNum = Math.min(pageNum, totals);
					pageNum = Math.max(pageNum, 1);
					onPageChanged(target, pageNum - 1);
				}
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
			};
			add(submitButton);
			setDefaultButton(submitButton);
			// Choosing a size writes straight to the table's itemsPerPage property.
			DropDownChoice<?> rowsChoice = new DropDownChoice<Integer>("rowsPerPage", 
					new PropertyModel<Integer>(getTable(), "itemsPerPage"), ROWS_PER_PAGE);
			// remember the chosen page size per user and go back to the first page
			rowsChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					if (target != null) {
						HttpServletResponse response = WicketUtils.getHttpServletResponse();
						// The cookie is written only when a response and a logged-in user are
						// available. The key carries the user id, so each user's choice is kept
						// apart.
						if (response != null && Context.getUser() != null)
							CookieUtils.saveCookie(response, 
									"table.rows." + Context.getUser().getId(), 
									String.valueOf(getTable().getItemsPerPage()));
						// The old page index may exceed the page count under the new size, so the
						// view returns to page 1.
						pageNum = 1;
						onPageChanged(target, pageNum-1);
					}
				}
			});
			add(rowsChoice);
			add(new AjaxButton("previous", this) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					int currentPage = getTable().getCurrentPage() + 1;
					// On the first page the button does nothing.
					if (currentPage==1) return;
					currentPage--;
					int totals = getTable().getPageCount();
					pageNum = Math.min(currentPage, totals);
					pageNum = Math.max(pageNum, 1);
					onPageChanged(target, pageNum - 1);
				}
			});
			add(new AjaxButton("next", this) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					int currentPage = getTable().getCurrentPage() + 1;
					int totals = getTable().getPageCount();
					// On the last page the button does nothing. Example with 0 pages: currentPage
					// 1 becomes 2, min gives 0 and max gives 1, so index 0.
					if (currentPage==totals) return;	
					currentPage++;
					pageNum = Math.min(currentPage, totals);
					pageNum = Math.max(pageNum, 1);
					onPageChanged(target, pageNum - 1);
				}
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
			});
			// Shows the current row range and total, as reported by the table.
			add(new NavigatorLabel("pageInfo", getTable()));
		}	
	}

	@Override
	public void onEvent(IEvent<?> sink) {
		// Any SearchPatternChanged event reaching this toolbar overwrites the pattern, even one
		// sent from elsewhere, so the field shows the active search.
		if (sink.getPayload() instanceof SearchPatternChanged) {
			SearchPatternChanged event = (SearchPatternChanged) sink.getPayload();
			matchPattern = event.getPattern();
		}
	}

	protected void onPageChanged(AjaxRequestTarget target, int num) {
		DataTable<?> table = getTable();
		table.setCurrentPage(num);
		// pageNum is read back from the table after the page is set, so the field matches what the
		// table shows.
		updateParams();
		// Re-rendering the table also re-renders this toolbar inside it, which shows the updated
		// page field.
		target.add(table);
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		// Markup id of the element shown while this toolbar's Ajax requests run.
		return "global-ajax-indicator";
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	/**
	 * @return the pageNum
	 */
	public Integer getPageNum() {
		return pageNum;
	}

	/**
	 * @param pageNum the pageNum to set
	 */
	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}

}
