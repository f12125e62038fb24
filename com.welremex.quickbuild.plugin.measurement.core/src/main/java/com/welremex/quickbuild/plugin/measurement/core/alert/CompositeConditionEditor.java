/*
 * Provides the Wicket editor for an alert whose condition is a composite of single-metric
 * threshold checks combined by an ALL or other type. onInitialize either loads the definition's
 * composite condition and its row list, or creates a new composite with one blank row. It then
 * adds an add button, a type dropdown and a row editor. Every structural change (add, remove, type
 * change) goes through onConditionsChanged, which rebuilds the whole row editor and re-renders
 * this component through Ajax. The edited rows are written back into the composite, and the
 * composite into the definition, only in onSubmit.
 */
package com.welremex.quickbuild.plugin.measurement.core.alert;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.alert.engine.setting.AlertDefinition;
import com.welremex.quickbuild.plugin.alert.engine.setting.ConditionEditor;
import com.welremex.quickbuild.plugin.measurement.core.alert.condition.CompositeCondition;
import com.welremex.quickbuild.plugin.measurement.core.alert.condition.Operator;
import com.welremex.quickbuild.plugin.measurement.core.alert.condition.SingleMetricCondition;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataSizeType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.util.lang.Objects;
import org.apache.wicket.util.string.AppendingStringBuffer;
import org.apache.wicket.util.string.Strings;

@SuppressWarnings("serial")
public class CompositeConditionEditor extends ConditionEditor {

	/**
	 * The composite being edited. When the definition has no condition yet, the new one stays
	 * detached until onSubmit sets it on the definition.
	 */
	private CompositeCondition condition;

	/**
	 * The rows shown in the editor. For an existing condition this is replaced by the list that
	 * getConditions returns, so edits go directly into that list.
	 */
	private List<SingleMetricCondition> conditions = Lists.newArrayList();

	private Form<?> form;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CompositeConditionEditor(String id, IModel<AlertDefinition> model, Form<?> form) {
		super(id, model, (Form) form);

		this.form = form;
		// Required because onConditionsChanged adds this component to the Ajax target.
		setOutputMarkupId(true);
	}

	private AlertDefinition getDefinition() {
		return ((AlertDefinition) getDefaultModelObject());
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// Assumes the definition's condition is either null or a CompositeCondition; any other
		// type fails here with a ClassCastException.
		condition = ((CompositeCondition) getDefinition().getCondition());
		if (condition == null) {
			condition = new CompositeCondition();
			conditions.add(new SingleMetricCondition());
		} else {
			conditions = condition.getConditions();
		}

		// The button uses default form processing, so the form must pass validation before a row
		// is added. On failure, the form is re-rendered so the errors show.
		add(new AjaxButton("addlink", form) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				conditions.add(new SingleMetricCondition());
				onConditionsChanged(target);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}
		});

		DropDownChoice<?> typeDropDown = new DropDownChoice<CompositeCondition.Type>("type", new PropertyModel<CompositeCondition.Type>(condition, "type"), 
				Lists.newArrayList(CompositeCondition.Type.values()));
		typeDropDown.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Rebuilds the rows so every row's AND/OR label reflects the new type.
				onConditionsChanged(target);
			}
			
		});
		add(typeDropDown);
		
		add(createEditor("conditions"));

	}

	private void onConditionsChanged(AjaxRequestTarget target) {
		// addOrReplace swaps out the existing "conditions" child. All row components are recreated
		// from the current list.
		addOrReplace(createEditor("conditions"));
		target.add(this);

	}

	/**
	 * A null first name counts as a different group. Categories are compared null-safely, so two
	 * metrics that both have no category count as the same group.
	 */
	private boolean isSameGroup(String name1, String name2) {
		if (name1 == null)
			return false;

		MetricCategory g1 = MetricMetaRegistry.instance.getCategoryOfMetric(name1);
		MetricCategory g2 = MetricMetaRegistry.instance.getCategoryOfMetric(name2);
		return Objects.equal(g1, g2);
	}

	private Component createEditor(String id) {
		ListEditor<SingleMetricCondition> editor = new ListEditor<SingleMetricCondition>(id, 
				new ListModel<SingleMetricCondition>(conditions)) {

			@Override
			public void updateModel() {
				setDefaultModelObject(conditions);
			}

		};

		for (int i = 0; i < conditions.size(); i++) {
			// Each row gets its own container, which is the row's model and the scope for its
			// feedback messages.
			final String markupId = editor.newChildId();
			final SingleMetricCondition cond = conditions.get(i);
			final WebMarkupContainer container = new WebMarkupContainer(markupId, Model.of(cond));
			container.setOutputMarkupId(true);
			// Shows only the messages raised by components inside this row.
			container.add(new FeedbackPanel("feedback", new ContainerFeedbackMessageFilter(container)));
			editor.add(container);

			DropDownChoice<?> metricChoice = new DropDownChoice<String>("metric", new PropertyModel<String>(cond, "metricName"), getMetricNames(),
					new IChoiceRenderer<String>() {

				@Override
				public Object getDisplayValue(String object) {
					// The option label is the metric's full name, while the submitted id is the
					// raw metric name.
					return MetricMetaRegistry.instance.getMeta(object).getFullName();
				}

				@Override
				public String getIdValue(String object, int index) {
					return object;
				}
			}) {

				// Holds the previously rendered choice across appendOptionHtml calls; it is reset
				// at index 0 so each render starts fresh.
				private String last;

				private boolean isLast(int index) {
					return index == getChoices().size() - 1;
				}

				private boolean isFirst(int index) {
					return index == 0;
				}

				private boolean isNewGroup(String current) {
					return last == null || !isSameGroup(last, current);
				}

				private String getGroupLabel(String current) {
					return MetricMetaRegistry.instance.getMeta(current).getCategory().getName();
				}

				// wraps options of the same metric category into an optgroup
				@Override
				protected void appendOptionHtml(AppendingStringBuffer buffer, String choice, int index, String selected) {
					if (isFirst(index)) {
						last = null;
					}
					// Example: for choices a1 and a2 in category A and b1 in B, a1 opens the A
					// optgroup, a2 adds no tag, b1 closes A and opens B, and since b1 is last it
					// closes B. A category that the sort order splits into two runs gets two
					// optgroups.
					if (isNewGroup(choice)) {
						if (!isFirst(index)) {

							buffer.append("</optgroup>");
						}
						buffer.append("<optgroup label='").append(Strings.escapeMarkup(getGroupLabel(choice))).append("'>");
					}
					super.appendOptionHtml(buffer, choice, index, selected);
					if (isLast(index)) {
						buffer.append("</optgroup>");
					}
					last = choice;
				}

			};
			// Required; the add and submit paths will not pass validation while this field is
			// empty.
			metricChoice.setRequired(true);

			metricChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// Re-renders only this row, so the unit hint in the desc label follows the
					// newly chosen metric.
					target.add(container);
				}
			});

			container.add(metricChoice);

			container.add(new DropDownChoice<Operator>("op", new PropertyModel<Operator>(cond, "operator"),
					Lists.newArrayList(Operator.values()), new IChoiceRenderer<Operator>() {

						@Override
						public Object getDisplayValue(Operator object) {
							return object.getOp();
						}

						@Override
						public String getIdValue(Operator object, int index) {
							return object.name();
						}
					}).setRequired(true));

			container.add(new TextField<Double>("threshold", new PropertyModel<Double>(cond, "threshold")).setRequired(true));

			container.add(new Label("logic", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					// Evaluated at render time, giving AND when the type is ALL and OR for any
					// other type.
					return condition.getType() == CompositeCondition.Type.ALL ? "AND" : "OR";
				}

			}));

			container.add(new Label("desc", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					String metricName = cond.getMetricName();
					// A row with no metric chosen yet shows no unit hint.
					if (metricName == null) {
						return "";
					}

					MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
					DataType dataType = meta.getDataType();
					// Percent thresholds are entered as fractions, for example 0.75 for 75%.
					// Durations are in milliseconds and sizes in bytes.
					if (dataType instanceof PercentType) {
						return " (from 0.0 to 1.0)";
					} else if (dataType instanceof DurationType) {
						return "milliseconds";
					} else if (dataType instanceof DataSizeType) {
						return "bytes";
					} else
						return "";
				}

			}));

			// Captures this row's position. It stays valid because every removal rebuilds all rows
			// with fresh indexes.
			final int index = i;
			container.add(new AjaxButton("remove", form) {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// If the only row is removed, a blank one takes its place, so the editor
					// always shows at least one row. With default processing off, removal skips
					// validation and does not push the other rows' typed input into the model.
					conditions.remove(index);
					if (conditions.isEmpty())
						conditions.add(new SingleMetricCondition());
					onConditionsChanged(target);
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}
			}.setDefaultFormProcessing(false));

		}
		return editor;
	}

	private List<String> getMetricNames() {
		List<String> list = Lists.newArrayList();
		// Copies the registry's metas before sorting, so the registry's own collection is not
		// reordered. The resulting order decides how the optgroups form.
		List<MetricMeta> metas = Lists.newArrayList(MetricMetaRegistry.instance.getMetas());
		Collections.sort(metas);
		for (MetricMeta each: metas) {
			list.add(each.getMetricName());
		}
		return list;
	}

	@Override
	public boolean onSubmit(AjaxRequestTarget target, Form<?> form) {
		// Rejects an empty list, which can arise from a loaded composite whose condition list is
		// empty.
		if (conditions.isEmpty()) {
			form.error("At least one condition should be add");
			target.add(form);
			return false;
		}

		// The rows and the composite are attached only now. Returning true signals that the
		// definition was accepted.
		condition.setConditions(conditions);		
		getDefinition().setCondition(condition);
		
		return true;
	}

}
