/*
 * Holds one TicketProvider as a serializable, editable property. @NotNull requires a provider to
 * be chosen, and the getter returns the stored reference.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class TicketProviderWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private TicketProvider provider;

	@Editable(name="Issue Provider")
	@NotNull
	public TicketProvider getProvider() {
		return provider;
	}

	public void setProvider(TicketProvider provider) {
		this.provider = provider;
	}

}
