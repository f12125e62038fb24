/*
 * Adds one toolbar cell to a DataGrid that holds a filter form and a paging form. Both forms are
 * inner classes that reach the grid through getDataGrid, so they can only be built after the super
 * constructor has bound the table. Text fields and drop-downs write straight into grid properties
 * (pageNumber, rowsPerPage, partialFilter) through PropertyModels. The Ajax buttons then read
 * those values back, clamp them, and either set the grid's zero-based current page and repaint it,
 * or build a ReportFilter and pass it to the grid's onFilterChanged.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.filter.MatchExpression;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.MatchMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGridNavigationLabel;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.DropDownChoiceWithAjaxIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataGridControls extends AbstractToolbar {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(DataGridControls.class);
	
	private class NavigationForm extends Form {

		private static final long serialVersionUID = 1L;

		private final List<Integer> ROWS_PER_PAGE = Arrays.asList(10, 20, 50, 100, 200, 500);

		public NavigationForm(String id) {
			super(id);

			// Bound to the grid's one-based pageNumber, so a typed page is stored on the grid
			// before the submit button reads it back and clamps it.
			TextField pageField = new TextField(
					"currentPage", new PropertyModel(getDataGrid(), "pageNumber"));
			add(pageField);
			
			AjaxButton button = new AjaxButton("submit") {

				private static final long serialVersionUID = 1L;

				protected void onSubmit(AjaxRequestTarget target, Form form) {
					// Clamps the typed page into 1 to the page count, then converts it to the
					// zero-based index that setCurrentPage takes. With 3 pages, typing 7 gives
					// page 3, which is index 2. With no pages the clamp yields 0, and the next
					// check turns that into 1.
					int currentPage = getDataGrid().getPageNumber();
					if (currentPage < 1)
						currentPage = 1;
					else if (currentPage > getDataGrid().getPageCount())
						currentPage = getDataGrid().getPageCount();
					if (currentPage == 0)
						currentPage = 1;

					getDataGrid().setCurrentPage(currentPage - 1);
					onPageChanged(target);
				}
				
			};
			add(button);
			setDefaultButton(button);
			
	        DropDownChoiceWithAjaxIndicator pageSizeChoice = new DropDownChoiceWithAjaxIndicator(
	                "rowsPerPage",
	                new PropertyModel(getDataGrid(), "rowsPerPage"),
	                ROWS_PER_PAGE);

	        pageSizeChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

	            private static final long serialVersionUID = 1L;

	            @Override
	            protected void onUpdate(AjaxRequestTarget target) {
	                // Only an Ajax request gets a repaint. A new page size always returns to index
	                // 0, since the old page may no longer exist.
	                if (target != null) {
						getDataGrid().setCurrentPage(0);
	                    onPageChanged(target);
	                }
	            }
	        });
	        add(pageSizeChoice);
			
			AjaxButton previousButton = new AjaxButton("previous", this) {

				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form form) {
					// On the first page nothing changes and nothing is repainted. Otherwise the
					// page steps back one and is clamped if the grid has shrunk, or set to 1 if
					// the grid is empty. For example, page 5 of 3 becomes 4, is clamped to 3, and
					// gives index 2.
					int currentPage = getDataGrid().getPageNumber();
					if (currentPage == 1)
						return;

					currentPage--;
					if (currentPage > getDataGrid().getPageCount()) {
						currentPage = getDataGrid().getPageCount();
						if (currentPage == 0) {
							currentPage = 1;
						}
					}
					
					getDataGrid().setCurrentPage(currentPage-1);
					onPageChanged(target);
				}
				
			};
			add(previousButton);

			AjaxButton nextButton = new AjaxButton("next", this) {

				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form form) {
					int currentPage = getDataGrid().getPageNumber();
					// On or past the last page the grid is left alone and not repainted. Otherwise
					// page 2 of 5 becomes index 2, which is page 3.
					if (currentPage >= getDataGrid().getPageCount()) {
						currentPage = getDataGrid().getPageCount();
					} else {
						currentPage++;
						getDataGrid().setCurrentPage(currentPage-1);
						onPageChanged(target);
					}
				}
				
			};
			add(nextButton);
			
			add(new DataGridNavigationLabel("pageInfo", getDataGrid()));
		}
		
		/**
		 * Repaints the whole grid, including its new page, page size and navigation label.
		 */
		private void onPageChanged(AjaxRequestTarget target) {
			target.addComponent(getDataGrid());
		}
	}
	
	private class FilterForm extends Form {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Drop-down labels: "containing" maps to MatchMode.INCLUDE on submit, and any other value
		 * maps to EXCLUDE.
		 */
		private final List<String> filterConditions = Arrays.asList("containing", "excluding");
		
		private String filterCondition = "containing"; 
		
        public FilterForm(String id) {
            super(id);
            
	        DropDownChoice filterChoice = new DropDownChoice(
	                "filterCondition",
	                new PropertyModel(this, "filterCondition"),
	                filterConditions);
	        
            add(filterChoice);
            
            // Shows "excluding" when the session's stored filter has a match expression whose mode
            // is not INCLUDE, so the choice reflects the filter already in force.
            ReportFilter oldFilter = SessionData.get().getFilter();
            if (oldFilter != null 
            		&& oldFilter.getMatchExpression() != null 
            		&& oldFilter.getMatchExpression().getMode() != MatchMode.INCLUDE) {
            	filterCondition = "excluding";
            }
            
			TextField partialFilter = new TextField(
					"filter", new PropertyModel(getDataGrid(), "partialFilter"));
			add(partialFilter);
			
			IndicatingAjaxButton submitButton = new IndicatingAjaxButton("filterSubmit", this) {

				private static final long serialVersionUID = 1L;

				@Override
				public void onSubmit(AjaxRequestTarget target, Form form) {
					ReportFilter filter;
					// Copies the grid's current filter, or starts a new one, so that only the
					// match expression is replaced.
					ReportFilter oldFilter = getDataGrid().getFilter();
					if (oldFilter == null)
						filter = new ReportFilter();
					else
						filter = new ReportFilter(oldFilter);
					
					String pattern = getDataGrid().getPartialFilter();
					// A null pattern clears the match expression. With a pattern but no filter
					// columns, the method returns without changing the filter or repainting.
					if (pattern != null) {
						String[] filterColumns = getDataGrid().getFilterColumns();
						if (filterColumns == null || filterColumns.length == 0)
							return;
						
						// Columns already in the filter's simple column names are left out. For
						// example, filter columns [a, b, c] with simple names [b] give a match on
						// [a, c]. If every column is left out, the match expression is null.
						List<String> simpleColumnNames = filter.getSimpleColumnNames();
						List<String> matchedColumnNames = new ArrayList<String>();
						for (String each: filterColumns) {
							if (!simpleColumnNames.contains(each))
								matchedColumnNames.add(each);
						}
						MatchExpression matchExpression = null;
						if (matchedColumnNames.size() > 0) {
							MatchMode mode = ("containing".equalsIgnoreCase(filterCondition)?MatchMode.INCLUDE:MatchMode.EXCLUDE);
							matchExpression = new MatchExpression(
									matchedColumnNames.toArray(new String[matchedColumnNames.size()]), 
									pattern, 
									mode);
						} 
						filter.setMatchExpression(matchExpression);
					} else {
						filter.setMatchExpression(null);
					}
					logger.debug(filter.toExpression());
					getDataGrid().onFilterChanged(target, filter);
				}
				
			};
			
			add(submitButton);
			setDefaultButton(submitButton);
        }
		
		public String getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(String filterCondition) {
			this.filterCondition = filterCondition;
		}
        
	}

	/**
	 * The table must be a DataGrid, because getDataGrid casts it.
	 */
	public DataGridControls(DataTable table, String extraCss) {
		super(table);
		setOutputMarkupId(true);
		
		WebMarkupContainer td = new WebMarkupContainer("controls");
		add(td);
		
		// Appends extraCss to the existing class, separated by a space. The colspan equals the
		// column count, so the single cell spans the whole row.
		td.add(new AttributeAppender("class", new Model<String>(extraCss), " "));
		td.add(new AttributeModifier("colspan", true, new Model<Integer>(getDataGrid().getColumns().length)));
		td.add(new FilterForm("filterForm"));
		td.add(new NavigationForm("navigationForm"));
	}
	
	public DataGrid getDataGrid() {
		return (DataGrid) getTable();
	}
}
