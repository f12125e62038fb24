/*
 * Shows the administration audit log page by adding an audit log panel with id "logs" once the
 * base page is initialized.
 */
package com.welremex.quickbuild.web.page.administration.audit;

import com.welremex.quickbuild.web.page.administration.AdministrationPage;

@SuppressWarnings("serial")
public class AuditLogPage extends AdministrationPage {
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new AuditLogPanel("logs"));
	}

}
