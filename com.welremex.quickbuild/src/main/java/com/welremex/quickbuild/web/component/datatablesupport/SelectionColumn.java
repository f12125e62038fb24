package com.welremex.quickbuild.web.component.datatablesupport;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A column of check boxes to select rows. Each click on a row's check box is sent through Ajax,
 * so the selections are known on the server before any action on them. The check box in the
 * header selects or unselects all rows shown.
 */
@SuppressWarnings("serial")
public class SelectionColumn<T> extends AbstractColumn<T> {

	private final Set<T> selections = new LinkedHashSet<>();
	
	public SelectionColumn() {
		super(Model.of(""));
	}

	/**
	 * Row objects selected, in the order of selection. Callers clear it once they have acted on
	 * the selected rows.
	 */
	public Set<T> getSelections() {
		return selections;
	}
	
	@Override
	public Component getHeader(String componentId) {
		return new CheckBoxPanel(componentId, new WebMarkupContainer(CheckBoxPanel.CHECKBOX_ID) {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// Clicks the row check boxes whose state differs, so each of them reports its
				// change to the server.
				tag.put("onclick", "var checked = this.checked; " 
						+ "$(this).closest('table').find('input.row-selector').each(function() {" 
						+ "if (this.checked != checked) this.click();});");
				tag.put("title", "Select all rows shown");
			}
			
		});
	}

	@Override
	public void populateItem(Item<ICellPopulator<T>> cellItem, String componentId, final IModel<T> rowModel) {
		AjaxCheckBox checkBox = new AjaxCheckBox(CheckBoxPanel.CHECKBOX_ID, new IModel<Boolean>() {

			@Override
			public Boolean getObject() {
				return selections.contains(rowModel.getObject());
			}

			@Override
			public void setObject(Boolean selected) {
				if (selected != null && selected)
					selections.add(rowModel.getObject());
				else
					selections.remove(rowModel.getObject());
			}

			@Override
			public void detach() {
				rowModel.detach();
			}
			
		}) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
			}
			
		};
		checkBox.add(AttributeAppender.append("class", "row-selector"));
		cellItem.add(new CheckBoxPanel(componentId, checkBox));
	}

	@Override
	public String getCssClass() {
		return "selection";
	}
	
}
