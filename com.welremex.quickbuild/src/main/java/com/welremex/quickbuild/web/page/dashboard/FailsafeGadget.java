package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.extensionpoint.support.GadgetErrorPanel;

import org.apache.wicket.Component;

/**
 * Stands in for a gadget that can not be constructed from its stored DOM, for instance because 
 * its plugin is gone. It keeps the title and shows the error.
 */
public class FailsafeGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	private final String errorMessage;
	
	public FailsafeGadget(String title, String errorMessage) {
		setTitle(title);
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public Component renderBody(String panelId) {
		return new GadgetErrorPanel(panelId, errorMessage);
	}

}
