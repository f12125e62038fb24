/*
 * Lets the user tick other statistics items to compare in the chart, laid out in two columns. The
 * parent panel's comparable fields are split by index parity into two list views inside one
 * CheckGroup. That group's model is the form's fields list, so ticks from both columns collect in
 * the same list. On submit the selection is cut to its first three entries and stored on the chart
 * option. The change is then announced by broadcasting ChartOptionChanged from the parent panel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.ChartOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQueryLinkDecorator;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Check;
import org.apache.wicket.markup.html.form.CheckGroup;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.PropertyModel;

public class CompareOtherMetricsPanel extends AbstractOptionPanel {

	private static final long serialVersionUID = 1L;

	public CompareOtherMetricsPanel(String id, StatisticsPanel parentPanel) {
		super(id, parentPanel);
	}

	private class ComparisonForm extends Form {

		private static final long serialVersionUID = 1L;

		private List<StatisticsItem> fields = Lists.newArrayList();

		public ComparisonForm(String id) {
			super(id);

			// Initial ticks come from the stored comparison items; the CheckGroup below reaches
			// this field by the name "fields", so renaming it breaks the binding.
			fields = parentPanel.getComparisonItems();

			CheckGroup<StatisticsItem> checkGroup = new CheckGroup<StatisticsItem>(
					"fieldsGroup", new PropertyModel<List<StatisticsItem>>(
							this, "fields"));
			checkGroup.setRenderBodyOnly(false);
			// A markup id is needed so the submit handler can re-render the group after trimming
			// the selection.
			add(checkGroup.setOutputMarkupId(true));
			checkGroup.add(createFieldsListView("firstFieldsList", true));
			checkGroup.add(createFieldsListView("secondFieldsList", false));

			AjaxButton submitBtn = new AjaxButton("submit") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// At most three items are kept, in list order; with five ticked, entries 0 to
					// 2 survive. The new ArrayList detaches the kept entries from the old list,
					// since subList is only a view.
					if (fields.size() > 3) {
						fields = new ArrayList<StatisticsItem>(fields.subList(0, 3));
					}
					// Re-rendering the group clears the ticks that were trimmed away.
					target.add(form.get("fieldsGroup"));
					parentPanel.getChartOption().setComparisonItems(fields);
					send(parentPanel, Broadcast.BREADTH, new ChartOptionChanged(
							target));
				}
				@Override
				protected IAjaxCallDecorator getAjaxCallDecorator() {
					String decorator = String.format("$('#graph_form').hide(); $('#graphTabOptions').removeClass('current');");
					return new JQueryLinkDecorator(decorator);
				}
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				}
			};
			add(submitBtn);
			// Pressing Enter in the form submits through this Ajax button.
			setDefaultButton(submitBtn);
		}
	}

	protected ListView<StatisticsItem> createFieldsListView(String id, final boolean isFirst) {
		return new ListView<StatisticsItem>(id, getFields(isFirst)) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<StatisticsItem> item) {
				Check<StatisticsItem> check = new Check<StatisticsItem>(
						"rendererField", item.getModel());
				StatisticsItem field = item.getModelObject();
				item.add(check);
				item.add(new Label("fieldName", field.getTitle()));
			}
		};
	}
	
	protected List<StatisticsItem> getFields(boolean isFirst) {
		List<StatisticsItem> items = parentPanel.getComparableFields();
		List<StatisticsItem> result = new ArrayList<StatisticsItem>();
		for (int i=0; i<items.size(); i++) {
			// Even indexes go to the first column, odd ones to the second; with five fields, the
			// first column gets 0, 2, 4 and the second gets 1, 3.
			boolean accept = (isFirst && i%2==0) || (!isFirst && i%2!=0);
			if (accept) {
				result.add(items.get(i));
			}
		}
		return result;
	}
	
	/**
	 * Adds this panel to the event's Ajax target so it re-renders.
	 */
	public void onEvent(ChartOptionChanged event) {
		event.getTarget().add(this);
	}
	
	@Override
	protected Form createForm(String id) {
		return new ComparisonForm(id); 
	}

}
