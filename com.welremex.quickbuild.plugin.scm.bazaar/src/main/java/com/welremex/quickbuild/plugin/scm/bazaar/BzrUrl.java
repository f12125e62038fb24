/*
 * Defines which URL schemes ScmUrl accepts for Bazaar branches, and lets every accepted scheme
 * carry a user name.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.scm.helper.ScmUrl;

import java.util.List;

public class BzrUrl extends ScmUrl {

	public BzrUrl(String originalUrl, String username, String password) {
		super(originalUrl, username, password);
	}

	protected String[] protocolsSupportUsername() {
		return supportedProtocols();
	}
	
	static String[] basicProtocols() {
		 return new String[] { "aftp", "bzr", "file", "ftp", "http", "https", "sftp", "svn"};
	}
	
	/**
	 * The list is built from the 8 basic schemes, then "svn+ssh", then a "bzr+" variant of each
	 * basic scheme such as "bzr+http", then "bzr+ssh", for 18 entries in all.
	 */
	protected String[] supportedProtocols() {
		String[] basic = basicProtocols();
		List<String> supported =  Lists.newArrayList(basic);
		supported.add("svn+ssh"); 
		for (String each: basic)
			supported.add("bzr+" + each);
		supported.add("bzr+ssh");

		return supported.toArray(new String[supported.size()]);
	}
	
}
