/*
 * Generates the source of a prompt form property whose allowed values come from the choices text
 * configured here, and checks submitted values for emptiness. The choices string is copied as
 * written into the generated @Choices annotation, so it must already be valid annotation content,
 * such as "a", "b".
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;
import org.apache.commons.lang.StringUtils;

@Editable(name="Prompt as Multi-Selection Box", order=500)
public class PromptAsMultiSelectionBox extends PromptSetting {

	private static final long serialVersionUID = 1L;

	private String choices;
	
	@Editable(order=50, description="Specify choices as comma separated quoted strings, for instance \"a\", \"b\". "
			+ "Scripts returning the choices can also be used.")
	@NotEmpty
	@Scriptable
	public String getChoices() {
		return choices;
	}

	public void setChoices(String choices) {
		this.choices = choices;
	}

	/**
	 * Defines a Groovy String property named after the variable, editable with the display 
	 * name, description and order of this prompt setting.
	 */
	@Override
	public String getPropertyDef(String name, int tabIndex) {
		String displayName = getDisplayName() != null? getDisplayName(): name;
		StringBuffer buffer = new StringBuffer();
		buffer.append("public String " + name + ";\n");
		buffer.append("@Editable(name=\"" + escape(displayName) + "\", order=" + tabIndex);
		if (getDescription() != null)
			buffer.append(", description=\"" + escape(getDescription()) + "\"");
		buffer.append(")\n");
		if (!isAllowEmpty())
			buffer.append("@NotEmpty\n");
		if (isReadOnly())
			buffer.append("@ReadOnly\n");
		// The trimmed choices go into the parentheses without escaping; for choices "a", "b" the
		// line reads @Choices("a", "b").
		buffer.append("@Choices(" + getChoices().trim() + ")\n");
		buffer.append("public String get" + StringUtils.capitalize(name) + "() {\n");
		buffer.append("    return " + name + ";\n");
		buffer.append("}\n");
		buffer.append("public void set" + StringUtils.capitalize(name) + "(String value) {\n");
		buffer.append("    this." + name + " = value;\n");
		buffer.append("}\n");
		return buffer.toString();
	}

	@Override
	public String validate(String value) {
		// Any non-blank value passes here, even one that is not among the choices.
		if (!isAllowEmpty() && StringUtils.isBlank(value))
			return "Value can not be empty.";

		return null;
	}

}
