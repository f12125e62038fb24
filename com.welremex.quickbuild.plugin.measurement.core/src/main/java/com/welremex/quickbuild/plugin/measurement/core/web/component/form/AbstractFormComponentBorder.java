package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * A border around form components that shows their label, help text, required marker and the
 * first feedback message of the wrapped components.
 */
public abstract class AbstractFormComponentBorder extends Border {

	private static final long serialVersionUID = 1L;

	public AbstractFormComponentBorder(String id) {
		super(id);
	}

	public abstract AbstractFormComponentBorder label(String label);

	public abstract AbstractFormComponentBorder label(IModel<String> label);

	public abstract AbstractFormComponentBorder help(String help);

	public abstract AbstractFormComponentBorder help(IModel<String> help);

	public abstract AbstractFormComponentBorder required(boolean required);

	/**
	 * The label text, used as the field name in validation messages.
	 */
	public abstract String getLabel();

	/**
	 * The form components wrapped by this border, at any depth of its body.
	 */
	protected List<FormComponent<?>> findFormComponents() {
		final List<FormComponent<?>> result = Lists.newArrayList();
		getBodyContainer().visitChildren(FormComponent.class, new IVisitor<FormComponent<?>, Void>() {

			public void component(FormComponent<?> object, IVisit<Void> visit) {
				result.add(object);
			}
			
		});
		return result;
	}

	/**
	 * The CSS state class of the border for a feedback level, e.g. "ERROR" gives "error".
	 */
	protected String toClassName(String level) {
		if (level == null)
			return "";
		String lower = level.toLowerCase();
		if (lower.equals("fatal"))
			return "error";
		if (lower.equals("debug"))
			return "info";
		return lower;
	}

}
