/*
 * Lists the URL schemes ScmUrl accepts for Git and, separately, those that may carry a user name;
 * git is the only accepted scheme missing from the second list.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.plugin.scm.helper.ScmUrl;

public class GitUrl extends ScmUrl {

	public GitUrl(String originalUrl, String username, String password) {
		super(originalUrl, username, password);
	}

	@Override
	protected String[] supportedProtocols() {
		return new String[] { "file", "http", "https", "ssh", "git", "git+ssh", "scp", "sftp", "ftp", "ftps"};
	}

	@Override
	protected String[] protocolsSupportUsername() {
		return new String[] { "file", "http", "https", "ssh", "git+ssh", "scp", "sftp", "ftp", "ftps" }; 
	}

}
