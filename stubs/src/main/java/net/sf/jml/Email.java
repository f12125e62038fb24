/*
 * Stand-in for the JML (Java MSN Messenger Library) type net.sf.jml.Email, which is not on Maven
 * Central; it holds the members the MSN notifier plugin calls. The MSN network itself is gone:
 * see impl.MessengerServer for the stand-in server the stand-in messenger talks to.
 */
package net.sf.jml;

import java.util.regex.Pattern;

public final class Email {

	private static final Pattern PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+");
	
	private final String address;
	
	private Email(String address) {
		this.address = address;
	}
	
	/**
	 * Returns null if the text is not an e-mail address.
	 */
	public static Email parseStr(String text) {
		if (text == null)
			return null;
		text = text.trim();
		if (!PATTERN.matcher(text).matches())
			return null;
		return new Email(text.toLowerCase());
	}
	
	public String getEmailAddress() {
		return address;
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof Email && ((Email) other).address.equals(address);
	}
	
	@Override
	public int hashCode() {
		return address.hashCode();
	}
	
	@Override
	public String toString() {
		return address;
	}
	
}
