/*
 * Builds a table toolbar row holding a text search form, an advanced-search dialog link and a
 * paging form, and keeps them in step with the grid and the session filter. The search form copies
 * the session ReportFilter, sets or clears its contains filter from the typed pattern, and
 * broadcasts ReportFilterChanged to the grid only when the result differs. The paging controls
 * clamp a one-based page number into the grid's page range and broadcast a page-changed event
 * whose type depends on whether the renderer sits in a drop-down. The forms write the pattern and
 * pageNum fields through property models, and updateParams reloads both from the grid and session
 * after each event, before the toolbar is re-rendered.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ContainsFilter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.event.DataGridPageChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.event.DropDownPageChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.finder.AdvancedSearchPanel;
import com.welremex.quickbuild.plugin.report.engine.web.event.AdvancedFilterChanged;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportFilterChanged;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class SearchNavToolbar extends AbstractToolbar implements IAjaxIndicatorAware {

	private static final long serialVersionUID = 1L;

	/**
	 * Search text bound to the pattern input; null or empty means no contains filter is applied.
	 */
	private String pattern;
	
	/**
	 * One-based page number, while the grid's current page is zero-based; it is bound to the page
	 * input and is null when that input is left empty.
	 */
	private Integer pageNum = 1;
	
	protected String extraCss;
	
	/**
	 * May be null, in which case both forms are shown.
	 */
	private final SearchNavToolbarCreator creator;
	
	public SearchNavToolbar(DataGrid dataGrid, final String extraCss) {
		this(dataGrid, extraCss, null);
	}

	/**
	 * Only stores settings; child components are added later in onInitialize.
	 */
	public SearchNavToolbar(DataGrid dataGrid, final String extraCss,
			SearchNavToolbarCreator creator) {
		super(dataGrid);

		this.extraCss = extraCss;
		this.creator = creator;
		// Needed so the onEvent handlers can add this toolbar to an Ajax target and have it
		// re-rendered.
		setOutputMarkupId(true);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();

		WebMarkupContainer span = new WebMarkupContainer("span");
		add(span);

		// The single cell spans every grid column, so the toolbar fills a whole table row; for a
		// 4-column grid colspan is 4.
		span.add(new AttributeModifier("colspan", Model.of(getTable().getColumns().size())));
		if (!Strings.isNullOrEmpty(extraCss)) {
			span.add(new AttributeAppender("class", Model.of(extraCss), " "));
		}

		// Loads pattern and pageNum before the forms bind to them, so the first render shows the
		// grid's current page and any search text already in the session filter.
		updateParams();
		Form<?> filterForm = new FilterForm("simpleSearchForm");
		span.add(filterForm);
		
		AjaxLink<?> advancedLink = new AjaxLink<Void>("advancedLink") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				// A new dialog is built on each click, and its panel works against the same grid.
				Dialog dialog = new Dialog("Advanced Search") {
					@Override
					protected Component render(String componentId) {
						return new AdvancedSearchPanel(componentId, getTable());
					}
				};
				dialog.dialogClass("search-dlg").width(600).open(target);
			}
		};
		ReportMetaData meta = getTable().getRenderer().getMeta();
		// Hidden when there is no metadata or no searchable column; because it sits inside the
		// search form, hiding that form hides the link too.
		advancedLink.setVisibilityAllowed(meta!=null && !meta.getSearchableColumns().isEmpty());
		filterForm.add(advancedLink);

		Form<?> navigationForm = new NavigationForm("navigationForm");
		span.add(navigationForm);
	}
	
	/**
	 * Asked on every configure pass, so a change to the creator's flag shows up on the next
	 * render.
	 */
	protected boolean isShowSearchForm() {
		if (creator == null)
			return true;
		else 
			return creator.isShowSearchForm();
	}
	
	protected boolean isShowNavForm() {
		if (creator == null)
			return true;
		else 
			return creator.isShowNavForm();
	}	

	private class FilterForm extends Form<Void> {

		private static final long serialVersionUID = 1L;

		public FilterForm(String id) {
			super(id);

			setOutputMarkupId(true);
		}

		@Override
		public void onInitialize() {
			super.onInitialize();

			IndicatingAjaxButton filterSubmit = new IndicatingAjaxButton("filterSubmit", this) {

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// Starts from a copy of the session filter so its other criteria are kept and
					// only the contains part changes.
					ReportFilter oldFilter = SessionData.get().getFilter();
					ReportFilter newFilter;
					if (oldFilter == null)
						newFilter = new ReportFilter();
					else
						newFilter = new ReportFilter(oldFilter);

					DataGrid dataGrid = getTable();
					// An empty box clears the contains filter; otherwise the pattern is matched
					// against the renderer's contains columns.
					if (Strings.isNullOrEmpty(pattern)) {
						newFilter.setContainsFilter(null);
					} else {
						ContainsFilter containsFilter = new ContainsFilter(dataGrid
								.getRenderer().getContainsColumns(), pattern);
						newFilter.setContainsFilter(containsFilter);
					}

					// Relies on ReportFilter equality: resubmitting the same pattern yields an
					// equal filter, so no event is sent and the grid is not reloaded.
					if (Objects.equal(newFilter, oldFilter))
						return;
					else
						send(getTable(), Broadcast.BREADTH, new ReportFilterChanged(
								target, newFilter));
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					// Re-renders the form so validation feedback becomes visible.
					target.add(form);
				}

			};

			add(filterSubmit);
			// Pressing Enter in the pattern box submits through this button.
			setDefaultButton(filterSubmit);

			// The model writes straight into the toolbar's pattern field, which onSubmit then
			// reads.
			TextField<String> patternField = new TextField<String>("pattern",
					new PropertyModel<String>(SearchNavToolbar.this, "pattern"));
			add(patternField);
		}

		@Override
		protected void onConfigure() {
			super.onConfigure();

			setVisibilityAllowed(isShowSearchForm());
		}
		
	}

	/**
	 * Page sizes offered by the rows-per-page choice.
	 */
	private static final List<Integer> ROWS_PER_PAGE = ImmutableList.of(5, 10, 20, 50, 100, 200, 500);

	private class NavigationForm extends Form<Void> {

		private static final long serialVersionUID = 1L;

		public NavigationForm(String id) {
			super(id);

			// An empty entry leaves pageNum null, which onSubmit replaces with the page currently
			// shown.
			add(new TextField<Integer>("currentPage", new PropertyModel<Integer>(
					SearchNavToolbar.this, "pageNum")));

			IndicatingAjaxButton submitButton = new IndicatingAjaxButton("submit") {

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {

					// The two clamps below keep pageNum within 1..totals, and at 1 when totals is
					// 0.
					int totals = getTable().getPageCount();
					if (pageNum == null)
						pageNum = getTable().getCurrentPage() + 1;
					// Example: pageNum 9 with 5 pages becomes min(9,5)=5; pageNum 0 becomes 1;
					// with 0 pages min gives 0 and max lifts it back to 1.
					pageNum = Math.min(pageNum, totals);
					pageNum = Math.max(pageNum, 1);

					broadcastPageChangedEvent(target);
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}

			};

			add(submitButton);

			setDefaultButton(submitButton);

			// Bound straight to the grid's itemsPerPage, so picking a size changes the grid before
			// onUpdate runs.
			DropDownChoice<?> rowsChoice = new DropDownChoice<Integer>(
					"rowsPerPage", new PropertyModel<Integer>(getTable(),
							"itemsPerPage"), ROWS_PER_PAGE);
			rowsChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// Without an Ajax target there is nothing to re-render, so no event is sent.
					if (target != null) {
						// A new page size changes the page count, so paging restarts at the first
						// page.
						pageNum = 1;
						broadcastPageChangedEvent(target);
					}
				}
			});
			add(rowsChoice);

			AjaxButton previousButton = new AjaxButton("previous", this) {

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// Converts the grid's zero-based page to one-based; on the first page nothing
					// is sent.
					int currentPage = getTable().getCurrentPage() + 1;
					if (currentPage == 1)
						return;
					currentPage--;
					int totals = getTable().getPageCount();
					pageNum = Math.min(currentPage, totals);
					pageNum = Math.max(pageNum, 1);

					broadcastPageChangedEvent(target);
				}

			};
			add(previousButton);

			AjaxButton nextButton = new AjaxButton("next", this) {

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// On the last page nothing is sent; on page 3 of 5 pageNum becomes 4; when
					// totals is 0 the step lands on 2 and the clamps bring it back to 1.
					int currentPage = getTable().getCurrentPage() + 1;
					int totals = getTable().getPageCount();
					if (currentPage == totals)
						return;

					currentPage++;

					pageNum = Math.min(currentPage, totals);
					pageNum = Math.max(pageNum, 1);

					broadcastPageChangedEvent(target);
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
			};
			add(nextButton);

			add(new NavigationLabel("pageInfo", getTable()));
		}

		@Override
		protected void onConfigure() {
			super.onConfigure();

			setVisibilityAllowed(isShowNavForm());
		}

	}
	
	/**
	 * Drop-down renderers get DropDownPageChanged and all others DataGridPageChanged, each
	 * carrying the one-based pageNum and sent breadth-first from the grid.
	 */
	protected void broadcastPageChangedEvent(AjaxRequestTarget target) {
		AbstractRenderer renderer = getTable().getRenderer();
		if (renderer.isInDropDown())
			send(getTable(), Broadcast.BREADTH, new DropDownPageChanged(target, pageNum));
		else
			send(getTable(), Broadcast.BREADTH, new DataGridPageChanged(target, pageNum));
	}
	
	/**
	 * Resyncs pageNum from the grid and pattern from the session filter's contains part, clearing
	 * pattern when there is none, so text typed but never applied is dropped.
	 */
	private void updateParams() {
		pageNum = getTable().getCurrentPage() + 1;
		
		ReportFilter filter = SessionData.get().getFilter();
		ContainsFilter containsFilter = null;
		if (filter != null && filter.hasContainsFilter())
			containsFilter = filter.getContainsFilter();

		if (containsFilter != null) {
			pattern = containsFilter.getPattern();
		} else {
			pattern = null;
		}
	}

	@Override
	public void onConfigure() {
		super.onConfigure();

		DataGrid dataGrid = getTable();
		// inside a drop-down the toolbar is only needed when rows span more than one page
		if (dataGrid.getRenderer().isInDropDown()) {
			setVisibilityAllowed(dataGrid.getRowCount() > dataGrid.getRenderer().getRowsPerPage());
		}
	}

	/**
	 * Any AjaxEvent payload reaching this toolbar triggers a resync and adds the toolbar to that
	 * event's target, so the forms show the new state.
	 */
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof AjaxEvent) {
			updateParams();
			((AjaxEvent) event.getPayload()).getTarget().add(SearchNavToolbar.this);
		}
	}
	
	/**
	 * Same resync and re-render as the generic handler, for a filter change, a page change or an
	 * advanced filter change.
	 */
	public void onEvent(ReportFilterChanged event) {
		updateParams();
		event.getTarget().add(SearchNavToolbar.this);
	}
	
	public void onEvent(DataGridPageChanged event) {
		updateParams();
		event.getTarget().add(SearchNavToolbar.this);
	}
	
	public void onEvent(AdvancedFilterChanged event) {
		updateParams();
		event.getTarget().add(SearchNavToolbar.this);
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		return "global-ajax-indicator";
	}

	@Override
	public DataGrid getTable() {
		// Both constructors accept only a DataGrid, so the cast holds.
		return (DataGrid) super.getTable();
	}
	
	/**
	 * Paging-only toolbar that stays hidden until the grid has more rows than the rows threshold:
	 * with rows 10, a grid of 25 rows shows it and a grid of 10 does not.
	 */
	public static class NavBar extends SearchNavToolbar {

		private static final long serialVersionUID = 1L;
		
		private final int rows;
		
		public NavBar(DataGrid dataGrid, int rows) {
			super(dataGrid, null, null);
			this.rows = rows;
		}

		@Override
		public void onConfigure() {
			super.onConfigure();
		
			// Works alongside the visibility-allowed flag set by the parent, so both must permit
			// it for the bar to render.
			setVisible(getTable().getRowCount() > rows);
		}
		
		@Override
		protected boolean isShowSearchForm() {
			return false;
		}
		
		@Override
		protected boolean isShowNavForm() {
			return true;
		}

	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Integer getPageNum() {
		return pageNum;
	}

	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}

}
