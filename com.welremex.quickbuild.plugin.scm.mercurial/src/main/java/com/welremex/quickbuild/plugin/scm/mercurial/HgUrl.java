/*
 * Adapts ScmUrl to Mercurial: file, http, https and ssh URLs are accepted, and of these only http,
 * https and ssh are listed as accepting a username.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.plugin.scm.helper.ScmUrl;

@SuppressWarnings("serial")
public class HgUrl extends ScmUrl {

	public HgUrl(String originalUrl, String username, String password) {
		super(originalUrl, username, password);
	}

	@Override
	protected String[] supportedProtocols() {
		return new String[]{"file", "http", "https", "ssh"};
	}

	@Override
	protected String[] protocolsSupportUsername() {
		return new String[]{"http", "https", "ssh"};
	}

}
