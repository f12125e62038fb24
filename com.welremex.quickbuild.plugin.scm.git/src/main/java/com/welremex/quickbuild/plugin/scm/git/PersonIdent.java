package com.welremex.quickbuild.plugin.scm.git;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Author or committer of a commit as printed by "git log --pretty=raw": name, e-mail, time in
 * seconds since the epoch and time zone offset (for example "+0800").
 */
public class PersonIdent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	
	private final String emailAddress;
	
	private final Date when;
	
	private final String timeZone;
	
	public PersonIdent(String name, String emailAddress, String epochSeconds, String timeZone) {
		this.name = name;
		this.emailAddress = emailAddress;
		this.when = GitCli.parseDate(epochSeconds);
		this.timeZone = timeZone;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public Date getWhen() {
		return when;
	}

	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * Name and e-mail in the form "Name &lt;mail&gt;"; just the name if there is no e-mail.
	 */
	public String getFullCommitterName() {
		if (StringUtils.isEmpty(emailAddress))
			return name;
		else
			return name + " <" + emailAddress + ">";
	}
	
	@Override
	public String toString() {
		return getFullCommitterName();
	}
	
}
