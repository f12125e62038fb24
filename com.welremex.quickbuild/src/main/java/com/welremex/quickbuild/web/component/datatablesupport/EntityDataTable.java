package com.welremex.quickbuild.web.component.datatablesupport;

import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.ISortStateLocator;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.OddEvenItem;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Data table whose rows are entity ids, normally from an EntityProvider. The cells of the sorted
 * column and of the first and last columns get the CSS classes "ordered", "first" and "last".
 * A search pattern broadcast by SearchNavToolbar filters a FilterableEntityProvider and goes back
 * to the first page. Toolbars other than the no-record one are added by the caller.
 */
@SuppressWarnings("serial")
public class EntityDataTable extends DataTable<Long> {

	private static final int DEFAULT_ROWS_PER_PAGE = 25;
	
	public EntityDataTable(String id, List<IColumn<Long>> columns, ISortableDataProvider<Long> dataProvider) {
		this(id, columns, dataProvider, DEFAULT_ROWS_PER_PAGE);
	}
	
	public EntityDataTable(String id, List<IColumn<Long>> columns, ISortableDataProvider<Long> dataProvider, 
			int rowsPerPage) {
		super(id, columns, dataProvider, rowsPerPage);
		setOutputMarkupId(true);
		setVersioned(false);
		// The message is read when rendered, so subclasses may compute it from their own fields.
		addBottomToolbar(new NoRecordsToolbar(this, new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getNoRecordMessage();
			}
			
		}));
	}

	protected String getNoRecordMessage() {
		return "No Record Found";
	}
	
	@Override
	protected Item<Long> newRowItem(String id, int index, IModel<Long> model) {
		return new OddEvenItem<Long>(id, index, model);
	}

	@Override
	protected Item<IColumn<Long>> newCellItem(String id, int index, IModel<IColumn<Long>> model) {
		Item<IColumn<Long>> item = super.newCellItem(id, index, model);
		String sortProperty = model.getObject().getSortProperty();
		if (sortProperty != null && getDataProvider() instanceof ISortStateLocator
				&& ((ISortStateLocator) getDataProvider()).getSortState().getPropertySortOrder(sortProperty) != SortOrder.NONE)
			item.add(AttributeAppender.append("class", Model.of("ordered")));
		if (index == 0)
			item.add(AttributeAppender.append("class", Model.of("first")));
		if (index == getColumns().size() - 1)
			item.add(AttributeAppender.append("class", Model.of("last")));
		return item;
	}

	@Override
	public void onEvent(IEvent<?> event) {
		super.onEvent(event);
		if (event.getPayload() instanceof SearchPatternChanged) {
			SearchPatternChanged patternChanged = (SearchPatternChanged) event.getPayload();
			if (getDataProvider() instanceof FilterableEntityProvider) {
				FilterableEntityProvider<?> provider = (FilterableEntityProvider<?>) getDataProvider();
				provider.updateFilter(patternChanged.getPattern(), patternChanged.getMatchType());
			}
			setCurrentPage(0);
			if (patternChanged.getTarget() != null)
				patternChanged.getTarget().add(this);
		}
	}
	
}
