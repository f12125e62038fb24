/*
 * Supplies a fixed Perforce client name typed by the user, as the ClientNameProvider choice
 * labelled "Use specified client name". The repository is set at construction and is only handed
 * back through getRepository.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified client name", order=200)
public class SpecifiedClientName implements ClientNameProvider {

	private static final long serialVersionUID = 1L;
	
	private PerforceRepository repository;
	
	private String clientName;

	public SpecifiedClientName(PerforceRepository repository) {
		this.repository = repository;
	}

	@ScriptApi("Get associated repository object.")
	public PerforceRepository getRepository() {
		return repository;
	}

	@Editable(description = "Specify client name here.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get specified client name.")
	@Override
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

}
