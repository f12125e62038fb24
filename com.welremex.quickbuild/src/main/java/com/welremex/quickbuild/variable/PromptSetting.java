/*
 * Holds the settings that control how one variable is prompted: an optional display name and
 * description, a numeric prompt order, and four condition objects that decide remembering,
 * allowing empty input, prompting and read-only state. The editor reaches these through the
 * @Editable getters. The boolean helpers ask the matching condition whether it is satisfied, and
 * only the prompt condition is given the bean being prompted. Concrete subclasses produce the
 * property definition text for a namespace and tab index and check an entered value. They can use
 * escape to embed strings in that text.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.variable.allowemptycondition.AllowEmptyCondition;
import com.welremex.quickbuild.variable.allowemptycondition.DoNotAllowEmpty;
import com.welremex.quickbuild.variable.promptcondition.Prompt;
import com.welremex.quickbuild.variable.promptcondition.PromptCondition;
import com.welremex.quickbuild.variable.readonlycondition.NotReadOnly;
import com.welremex.quickbuild.variable.readonlycondition.ReadOnlyCondition;
import com.welremex.quickbuild.variable.remembercondition.Remember;
import com.welremex.quickbuild.variable.remembercondition.RememberCondition;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class PromptSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    
    private String description;
    
	/**
	 * These defaults mean a new setting remembers the last value, rejects empty input, is prompted
	 * and can be edited. Each default can be replaced through its setter.
	 */
	private RememberCondition rememberCondition = new Remember();
	
	private AllowEmptyCondition allowEmptyCondition = new DoNotAllowEmpty();

	private int order = 100;
	
	private PromptCondition promptCondition = new Prompt();
	
	private ReadOnlyCondition readOnlyCondition = new NotReadOnly();
	
    @Editable(order=100, description="Optionally specify display name of the variable when promoted. If not " +
    		"specified, the variable name will be displayed.")
    @Scriptable
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Editable(order=150, description="Optionally specify description of the variable when prompted.")
    @Multiline(2)
    @Scriptable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Editable(name="Remember", order=150, description="This affects the initial value when the variable is prompted." 
            + " If remembered, the value specified last time by the same user will be remembered and used as the initial"
            + " value. Otherwise, the default value will always be used as initial value.")
    @NotNull
    public RememberCondition getRememberCondition() {
        return rememberCondition;
    }

    public void setRememberCondition(RememberCondition rememberCondition) {
        this.rememberCondition = rememberCondition;
    }

    @Editable(name="Allow Empty", order=200, description="Whether or not this variable is allowed to be empty.")
    @NotNull
	public AllowEmptyCondition getAllowEmptyCondition() {
		return allowEmptyCondition;
	}

	public void setAllowEmptyCondition(AllowEmptyCondition allowEmptyCondition) {
		this.allowEmptyCondition = allowEmptyCondition;
	}

	@Editable(order=250, description="Specify prompt order of the variable. " 
			+ "Variables with same order value will be prompted in the definition order.")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

    @Editable(name="Should Prompt", order=275, description="Whether or not to prompt this variable")
    @NotNull
	public PromptCondition getPromptCondition() {
		return promptCondition;
	}

	public void setPromptCondition(PromptCondition promptCondition) {
		this.promptCondition = promptCondition;
	}

	@Editable(order=300, name="Read Only", description="Whether or not this variable is read only. If set to read only, "
			+ "the variable will not be able to be modified at prompt time.")
    @NotNull
    public ReadOnlyCondition getReadOnlyCondition() {
        return readOnlyCondition;
    }

    public void setReadOnlyCondition(ReadOnlyCondition readOnlyCondition) {
        this.readOnlyCondition = readOnlyCondition;
    }

    public boolean isReadOnly() {
        return getReadOnlyCondition().satisfied();
    }
    
    public boolean isAllowEmpty() {
        return getAllowEmptyCondition().satisfied();
    }
    
    public boolean isRemember() {
        return getRememberCondition().satisfied();
    }
    
    /**
     * Unlike the other helpers, this decision can depend on the bean passed in, so one setting may
     * be prompted for one bean and skipped for another.
     */
    public boolean shouldPrompt(Object bean) {
        return getPromptCondition().satisfied(bean);
    }
    
    public abstract String getPropertyDef(String namespace, int tabIndex);
    
    /**
     * Java-escapes the text, then turns any \/ sequence back into / and puts a backslash before
     * each $. For example, the input "x" $y comes out as \"x\" \$y.
     */
    protected String escape(String str) {
        String escaped = StringEscapeUtils.escapeJava(str);
        escaped = escaped.replace("\\/", "/");
        escaped = escaped.replace("$", "\\$");
        return escaped;
    }
    
    public abstract String validate(String value);

}
