/*
 * Defines a named variable whose value is always read and written through its ValueProvider, and
 * whose PromptSetting decides how it is prompted. A new variable is inheritable, never prompted,
 * and stores its value as cleartext. The description, inheritable flag and configuration id are
 * plain properties; getValue and setValue only hand off to the provider.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Variable definition of a configuration or promotion. The value is read and written 
 * through the value provider.
 */
@ScriptApi
public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String description;
	
	/**
	 * Variables start inheritable unless this is switched off.
	 */
	private boolean inheritable = true;
	
	private Long configurationId;
	
	private PromptSetting promptSetting = new DoNotPrompt();
	
	private ValueProvider valueProvider = new CleartextValueProvider();
	
	@Editable(order=100)
	@NotEmpty
	@ScriptApi("Get name of the variable.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=200)
	@Multiline
	@ScriptApi("Get description of the variable.")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(order=300, description="Whether or not this variable can be inherited by child configurations.")
	@ScriptApi("Whether or not this variable can be inherited by child configurations.")
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	@ScriptApi("Get id of the configuration defining this variable.")
	public Long getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	@Editable(name="Value", order=400)
	@NotNull
	public ValueProvider getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
	}

	@Editable(name="Prompt", order=500)
	@NotNull
	public PromptSetting getPromptSetting() {
		return promptSetting;
	}

	public void setPromptSetting(PromptSetting promptSetting) {
		this.promptSetting = promptSetting;
	}
	
	@ScriptApi("Get value of the variable.")
	public String getValue() {
		// Both properties are settable to null, so a missing provider yields null instead of
		// failing.
		if (valueProvider != null)
			return valueProvider.getValue(this);
		else
			return null;
	}
	
	public void setValue(String value) {
		// A missing provider is replaced by a cleartext one before writing, so the value is never
		// dropped.
		if (valueProvider == null)
			valueProvider = new CleartextValueProvider();
		valueProvider.setValue(this, value);
	}
	
	/**
	 * Whether specified variables contain a variable of the same name.
	 */
	public static boolean contains(Collection<Variable> variables, Variable variable) {
		// Matching is by name only; entries without a name never match, and a variable to look for
		// that has a null name matches nothing.
		for (Variable each: variables) {
			if (each.getName() != null && each.getName().equals(variable.getName()))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Returns null for a variable without a name.
		return getName();
	}
	
}
