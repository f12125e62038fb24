/*
 * Stores the security configuration as versioned documents, namely a list of authenticators and an
 * optional SSO provider, plus an access-denied message. It turns those documents into live objects
 * on request. Each conversion goes through VersionedDocument.toBean with a listener whose
 * afterMigration does nothing. A document that fails to convert is logged and replaced by a
 * fail-safe object, so one bad authenticator entry does not stop the others from loading. When
 * asked, each resulting object is wrapped by the script engine's interpolator before it is
 * returned.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.security.FailSafeAuthenticator;
import com.welremex.quickbuild.security.FailSafeSSOProvider;
import com.welremex.quickbuild.security.SSOProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuritySetting implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SecuritySetting.class);

	/**
	 * Starts as an empty list, so getAuthenticators returns an empty list until documents are
	 * added.
	 */
	private List<VersionedDocument> authenticatorDOMs = new ArrayList<>();
	
	private VersionedDocument ssoProviderDOM;
	
	private String accessDeniedMessage;

	public List<VersionedDocument> getAuthenticatorDOMs() {
		return authenticatorDOMs;
	}

	public void setAuthenticatorDOMs(List<VersionedDocument> authenticatorDOMs) {
		this.authenticatorDOMs = authenticatorDOMs;
	}

	public VersionedDocument getSsoProviderDOM() {
		return ssoProviderDOM;
	}

	public void setSsoProviderDOM(VersionedDocument ssoProviderDOM) {
		this.ssoProviderDOM = ssoProviderDOM;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAllGroupNames() {
		return Quickbuild.getInstance(GroupManager.class).getGroupNames();
	}

	public String getAccessDeniedMessage() {
		return accessDeniedMessage;
	}

	public void setAccessDeniedMessage(String accessDeniedMessage) {
		this.accessDeniedMessage = accessDeniedMessage;
	}

	@Nullable
	public SSOProvider getSSOProvider(boolean installInterpolator) {
		if (ssoProviderDOM != null) {			
			SSOProvider provider;
			try {
				provider = (SSOProvider) ssoProviderDOM.toBean(new MigrationListener() {
						
					@Override
					public void afterMigration(Object bean) {
					}
				});
			} catch (Exception e) {
				logger.error("Error constructing SSO provider from DOM.", e);
				provider = new FailSafeSSOProvider();
			}
			
			// The interpolator is applied to the fallback as well. The local reference is replaced
			// by whatever installInterpolator returns.
			if (installInterpolator) 
				provider = Quickbuild.getInstance(ScriptEngine.class).installInterpolator(provider);
			return provider;
		} else {
			return null;
		}
	}

	/**
	 * Builds one authenticator per document, in document order, so the result has as many entries
	 * as getAuthenticatorDOMs. New objects are created on each call.
	 */
	public List<Authenticator> getAuthenticators(boolean installInterpolator) {
		List<Authenticator> authenticators = new ArrayList<>();
		
		for (VersionedDocument dom: getAuthenticatorDOMs()) {			
			Authenticator authenticator;
			try {
				authenticator = (Authenticator) dom.toBean(new MigrationListener() {
					
					@Override
					public void afterMigration(Object bean) {
					}
				});
			} catch (Exception e) {
				logger.error("Error constructing authenticator from DOM.", e);
				authenticator = new FailSafeAuthenticator();
				// The fallback's description records the failure, for example
				// IllegalStateException:bad field. Its name comes from the document's name value.
				authenticator.setDescription(e.getClass().getSimpleName() + ":" + e.getMessage());
				authenticator.setName(dom.getValue("name"));
			}
			
			if (installInterpolator) 
				authenticator = Quickbuild.getInstance(ScriptEngine.class).installInterpolator(authenticator);
			
			authenticators.add(authenticator);
		}
		return authenticators;
	}
	
}
