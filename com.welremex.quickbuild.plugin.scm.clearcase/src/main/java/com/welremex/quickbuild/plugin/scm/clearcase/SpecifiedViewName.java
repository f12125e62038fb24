/*
 * Holds a view name entered by the user and returns it unchanged, with no space replacement and no
 * derivation; the NotEmpty rule on the getter requires a value.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified view name", order=200)
public class SpecifiedViewName implements ViewNameProvider {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getViewProvider; nothing else in this class reads it.
	 */
	private NewSnapshotViewProvider viewProvider;
	
	private String viewName;
	
	public SpecifiedViewName(NewSnapshotViewProvider viewProvider) {
		this.viewProvider = viewProvider;
	}
	
	@ScriptApi("Get associated view provider object.")
	public NewSnapshotViewProvider getViewProvider() {
		return viewProvider;
	}

	@Editable(description="Specify view name here.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get specified view name.")
	@Override
	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

}
