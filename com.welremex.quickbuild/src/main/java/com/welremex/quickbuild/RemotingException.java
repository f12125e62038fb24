/*
 * Unchecked exception whose only constructor takes the message text.
 */
package com.welremex.quickbuild;

public class RemotingException  extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	public RemotingException(String message) {
		super(message);
	}

}
