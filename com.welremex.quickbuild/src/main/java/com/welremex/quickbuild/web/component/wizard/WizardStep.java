package com.welremex.quickbuild.web.component.wizard;

import com.welremex.quickbuild.web.component.editor.EditContext;

import java.io.Serializable;

/**
 * One step of the server setup wizard: a bean whose properties the user fills in through a bean
 * editor. When properties are named, only those are edited; otherwise every editable property is.
 * Once the user completes the step, the edited values are written back to the bean and
 * {@link #finished()} is called; a skippable step may be skipped instead, which calls
 * {@link #skipped()}.
 */
@SuppressWarnings("serial")
public abstract class WizardStep implements Serializable {

	private final Object bean;
	
	private final boolean skippable;
	
	private final String[] propertyNames;
	
	private EditContext editContext;
	
	public WizardStep(Object bean, boolean skippable, String... propertyNames) {
		this.bean = bean;
		this.skippable = skippable;
		this.propertyNames = propertyNames;
	}

	public Object getBean() {
		return bean;
	}

	public boolean isSkippable() {
		return skippable;
	}

	/**
	 * The edit context is created on first use and kept, so values entered but not yet accepted
	 * survive a failed validation.
	 */
	public EditContext getEditContext() {
		if (editContext == null) {
			if (propertyNames.length != 0)
				editContext = new EditContext(bean, propertyNames);
			else
				editContext = new EditContext(bean);
		}
		return editContext;
	}
	
	/**
	 * Validates the edited values. With errors, they are left on the edit context for display and
	 * false is returned. Otherwise the values are written to the bean, {@link #finished()} is
	 * called, and true is returned.
	 */
	public boolean finish() {
		getEditContext().validate(false);
		if (getEditContext().hasError())
			return false;
		getEditContext().update(bean);
		finished();
		return true;
	}
	
	/**
	 * Skips this step. Only a skippable step may be skipped.
	 */
	public void skip() {
		if (!skippable)
			throw new IllegalStateException("This step can not be skipped.");
		skipped();
	}
	
	protected abstract void finished();
	
	protected abstract void skipped();
	
}
