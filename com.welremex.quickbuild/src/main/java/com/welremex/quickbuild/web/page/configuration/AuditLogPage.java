/*
 * Adds the audit log panel to a configuration page and admits only users holding the permission to
 * view the audit log.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.administration.audit.AuditLogPanel;

import org.apache.wicket.request.mapper.parameter.PageParameters;

public class AuditLogPage extends ConfigurationPage {

	private static final long serialVersionUID = 1L;

	public AuditLogPage(PageParameters params) {
		// The first indexed page parameter is read as a long and passed on as the configuration
		// id.
		this(params.get(0).toLong());
	}
	
	public AuditLogPage(Long configurationId) {
		super(configurationId);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new AuditLogPanel("logs"));
	}

	@Override
	protected boolean isAuthorized() {
		return SecurityHelper.hasPermission(ConfigurationPermission.VIEW_AUDIT_LOG.name());
	}

}
