package com.welremex.quickbuild.plugin.scm.tfs;

import org.apache.commons.lang.StringUtils;

public class TfsUtils {

	private TfsUtils() { }
	
	/**
	 * Local account wont have domain name. It's role name will be <computer>\<user>
	 * However, when we refer local account on other computer in the same workgroup, 
	 * we have to use it's DNS hostname plus username. <user>@<hostname>. 
	 */
	public static String formatOwner(String owner) {
		if (StringUtils.isEmpty(owner))
			return "";
		if (owner.contains("@"))
			return owner;
		
		// The check is pos > 0, so "MYPC\bob" becomes "bob@MYPC", while a leading backslash leaves
		// the name unchanged.
		int pos = owner.indexOf('\\');
		if (pos > 0) {
			String computer = owner.substring(0, pos);
			String user = owner.substring(pos + 1);
			return user + '@' + computer;
		} else {
			return owner;
		}
	}
	
	public static String formatUrl(String url) {
		return StringUtils.stripEnd(url, "/");
	}
}
