/*
 * Plugs Crowd authentication into the host's plugin system by returning a single
 * AuthenticatorProvider that names CrowdAuthenticator. The plugin itself has no setting class.
 */
package com.welremex.quickbuild.plugin.authenticator.crowd;

import com.welremex.quickbuild.extensionpoint.AuthenticatorProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.security.Authenticator;

public class CrowdPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new AuthenticatorProvider() {

					@Override
					public Class<? extends Authenticator> getAuthenticatorClass() {
						return CrowdAuthenticator.class;
					}
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		return null;
	}

}
