/*
 * Workspace name provider that returns a name the user enters, held together with the repository
 * it belongs to.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified workspace name", order=200)
public class SpecifiedWorkspaceName implements WorkspaceNameProvider {

	private static final long serialVersionUID = 1L;
	
	private TfsRepository repository;
	
	private String workspaceName;
	
	public SpecifiedWorkspaceName(TfsRepository repository) {
		this.repository = repository;
	}
	
	public SpecifiedWorkspaceName(TfsRepository repository, String name) {
		this.repository = repository;
		this.workspaceName = name;
	}
	
	@ScriptApi("Get associated repository object.")
	public TfsRepository getRepository() {
		return repository;
	}

	/**
	 * The editor shows this property with its description, and NotEmpty makes validation reject a
	 * null or empty name. setWorkspaceName stores the edited value.
	 */
	@Editable(description="Specify workspace name here.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get specified workspace name.")
	@Override
	public String getWorkspaceName() {
		return workspaceName;
	}
	
	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}
}
