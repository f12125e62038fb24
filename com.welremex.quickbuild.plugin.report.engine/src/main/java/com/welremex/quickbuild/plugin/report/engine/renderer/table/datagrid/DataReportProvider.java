package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRowComparator;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IDataProvider} for data reports.
 * 
 */
public class DataReportProvider extends SortableDataProvider implements IReportProvider {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(DataReportProvider.class);

	private final IModel reportModel;
	private final IModel rowsModel;
	private ReportFilter filter;
	private final TableReportPanel parentPanel;
	
	/**
	 * @param parentPanel The table panel owning this provider
	 * @param reportModel Model of the report to display
	 */
	public DataReportProvider(TableReportPanel parentPanel, IModel reportModel) {
		this.parentPanel = parentPanel;
		this.reportModel = reportModel;
		// This call runs from the constructor, so an override of createRowsModel runs before
		// subclass fields are initialized.
		rowsModel = createRowsModel();
	}

	/**
	 * Rows are loaded at most once until detach. The filter is read at load time, so a changed
	 * filter shows up only after the next detach.
	 */
	protected IModel createRowsModel() {
		return new LoadableDetachableModel<List<DataRow>>() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public List<DataRow> load() {
				// The start time is used only for the debug timing message.
				long start = DateTimeUtils.currentTimeMillis();
				DataReport report = getReport();
				List<DataRow> rows;
				// With no filter, every report row is shown.
				if (filter == null) {
					rows = report.getRows();
				} else {
					rows = report.getFilteredRows(filter);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Loading rows: " + 
							DataTypes.DURATION.asString(DateTimeUtils.currentTimeMillis() - start));
				}
				return rows;
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see org.apache.wicket.model.IDetachable#detach()
	 */
	public void detach() {
		// Detaching both models makes the next request reload the report and rebuild the rows.
		if (reportModel!=null) {
			reportModel.detach();
		}
		if (rowsModel!=null) {
			rowsModel.detach();
		}
	}
	
	/**
	 * Get the iterator handling pagin and sorting
	 * @see org.apache.wicket.markup.repeater.data.IDataProvider#iterator(int, int)
	 */
	public Iterator<DataRow> iterator(int first, int count) {
		
		// The cached rows list is sorted in place, so later getRows calls before detach see the
		// same order.
		List<DataRow> rows = getRows();
		SortParam sp = getSort();
		if (sp!=null) {
			String sortProperty = sp.getProperty();
			// "id" in any letter case sorts by row ID. Any other property is tokenized as CSV into
			// column names, each looked up in the report and compared in order.
			if (!sortProperty.equalsIgnoreCase("id")) {
				List<String> tokens = new CSVParser().tokenize(sp.getProperty());
				DataColumn[] columns = new DataColumn[tokens.size()];
				for (int i =0; i < columns.length; i++) {
					columns[i] = getReport().getColumn(tokens.get(i));
				}
				Collections.sort(rows, new DataRowComparator(columns, null, sp.isAscending()));
			} else {
				// The hidden "id" property sorts by row ID.
				Collections.sort(rows, 
						new DataRowComparator(DataColumn.ID_COLUMN, sp.isAscending()));
			}
		}
		// first must lie between 0 and the row count, or listIterator throws
		// IndexOutOfBoundsException.
		return rows.listIterator(first);
	}
	
	/**
	 * Reuse data that doesn't need to be detached.
	 */
	@SuppressWarnings("rawtypes")
	public IModel model(Object object) {
		// load returns the captured row, so after detach the model returns that instance instead
		// of fetching again. The row is serialized with the model.
		return new LoadableDetachableModel() {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected Object load() {
				return object;
			}
		};
	}
	
	/**
	 * Get name of the property currently used for sorting
	 * @return Name of the property used for sorting rows 
	 */
	public String getCurrentSortProperty() {
		SortParam sp = getSort();
		if (sp!=null) {
			return sp.getProperty();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.wicket.markup.repeater.data.IDataProvider#size()
	 */
	public int size() {
		return getRows().size();
	}
		
	/**
	 * Get autocomplete list for a given column to help filter rows. 
	 * @param columnName Name of the report column
	 * @return The autocomplete list, currently always empty.
	 */
	public String[] getAutoCompleteList(String columnName) {
		// Always empty, whatever the column name.
		return new String[0];
	}
	
	/**
	 * Filter rows given filter parameters contained inside filter table
	 * model.
	 */
	public void filterRecords(ReportFilter filter) {
		// Unlike setFilter, the filter is stored as given, without a copy or any check of column
		// names.
		this.filter = filter;
	}
	
	/**
	 * @return The rows provided by this data provider.
	 */
	@SuppressWarnings("unchecked")
	public List<DataRow> getRows() {
		return (List<DataRow>)rowsModel.getObject();
	}
	
	public DataReport getReport() {
		return (DataReport)reportModel.getObject();
	}
	
	/**
	 * Returns the active filter.
	 */
	@Override
	public ReportFilter getFilter() {
		return filter;
	}
	
	@Override
	public void setFilter(ReportFilter filter) {
		// A null filter clears filtering. Otherwise a copy is stored, so later changes to the
		// argument do not reach this provider.
		ReportFilter actual;
		if (filter==null) {
			actual = null;
		} else {
			actual = new ReportFilter(filter);
			// Remove filters from saved value if they are not registered
			// in the metadata. 
			ReportMetaData meta = parentPanel.getRenderer().getMeta();
			// Without metadata, no filter names are removed.
			if (meta != null) {
				for (String name: actual.getColumnNames()) {
					// A "__LIST" name is checked by the text before its first "__LIST", for
					// example "Status__LIST" is checked as column "Status".
					if (name.contains("__LIST")) {
						int pos = name.indexOf("__LIST");
						String cn = name.substring(0, pos);
						if (!meta.hasColumn(cn)) {
							actual.remove(name);
						}
					} else if (!meta.hasColumn(name)) {
						actual.remove(name);
					}
				}
			}
		} 
		this.filter = actual;
	}
}
